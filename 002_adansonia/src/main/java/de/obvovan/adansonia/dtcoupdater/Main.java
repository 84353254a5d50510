package de.obvovan.adansonia.dtcoupdater;

import de.obvovan.adansonia.dtcoupdater.updater.UpdaterLauncher;

import java.lang.invoke.MethodHandles;
import java.time.Instant;
import java.util.Locale;

import javafx.application.Application;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * JavaFX entry class; the updater UI is built in start().
 */
public class Main extends Application {
    private static final String DEBUG_STRING = "debug";   //$NON-NLS-1$
    /**
     * True only when the "debug" system property equals "true", ignoring case, e.g. -Ddebug=TRUE.
     */
    public static final boolean DEBUG_MODE = (System.getProperty(DEBUG_STRING) != null) && "true".equalsIgnoreCase(System.getProperty(DEBUG_STRING)); //$NON-NLS-1$

    private static Logger logger;

    /**
     * Programm Entry Point.
     *
     * @param args
     *            List of command line arguments
     */
    public static void main(String args[]) {
        // Let child threads inherit the Log4j thread context map
        System.setProperty("log4j2.isThreadContextMapInheritable", "true"); //$NON-NLS-1$ //$NON-NLS-2$

        // Route java.util.logging output through SLF4J
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        // Removing the root handlers first stops each java.util.logging record from also being
        // printed by its default console handler.
        SLF4JBridgeHandler.install();

        // The logger is created only after the property and the bridge are set up.
        logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

        logger.info("Starting"); //$NON-NLS-1$
        if (DEBUG_MODE) {
            logger.warn("Running in debug mode"); //$NON-NLS-1$
        }

        logger.info("System Time: " + Instant.now().toString()); //$NON-NLS-1$
        logger.info("OS Name: " + System.getProperty("os.name")); //$NON-NLS-1$ //$NON-NLS-2$
        logger.info("OS Version: " + System.getProperty("os.version")); //$NON-NLS-1$ //$NON-NLS-2$
        logger.info("OS Arch: " + System.getProperty("os.arch")); //$NON-NLS-1$ //$NON-NLS-2$
        logger.info("Locale: " + Locale.getDefault()); //$NON-NLS-1$
        logger.info("JavaVersion: " + System.getProperty("java.version")); //$NON-NLS-1$ //$NON-NLS-2$
        // COMPUTERNAME is normally set only on Windows; elsewhere this logs "null".
        logger.info("Computername: " + System.getenv().get("COMPUTERNAME")); //$NON-NLS-1$ //$NON-NLS-2$
        logger.info("SoftwareVersion: " + VersionHelper.getVersion()); //$NON-NLS-1$

        // Blocks until the JavaFX application exits.
        launch();
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        UpdaterLauncher ul = new UpdaterLauncher();

        ul.start(primaryStage);
    }
}
