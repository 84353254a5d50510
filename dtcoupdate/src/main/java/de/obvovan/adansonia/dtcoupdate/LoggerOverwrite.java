package de.obvovan.adansonia.dtcoupdate;

import org.slf4j.Logger;

/**
 * The one place where the library's classes get their logger; nothing in this program overrides
 * it, so each class keeps its own.
 */
public final class LoggerOverwrite {

    private static final LoggerOverwrite INSTANCE = new LoggerOverwrite();

    private LoggerOverwrite() {
    }

    public static LoggerOverwrite getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the given logger unchanged. Callers assign the result back, so a replacement made
     * here would apply to every class that calls it.
     */
    public Logger returnLoggerOverride(Logger logger) {
        return logger;
    }
}
