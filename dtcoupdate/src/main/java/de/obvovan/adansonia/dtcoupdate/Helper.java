package de.obvovan.adansonia.dtcoupdate;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class Helper {

    private Helper() {
    }

    /**
     * Upper case hex without separators, e.g. {0x0A, 0xFF} gives "0AFF".
     */
    public static String convertByteArrayToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02X formats a negative byte as unsigned, e.g. -1 gives "FF".
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * Four upper case hex digits, as the log and the backend write it, e.g. 0x012A gives "012A".
     */
    public static String convertDtcoVersionToString(short dtcoVersion) {
        // A negative short is formatted as unsigned 16 bit, e.g. -1 gives "FFFF", never a
        // sign-extended value.
        return String.format("%04X", dtcoVersion);
    }

    /**
     * Threads that do not keep the JVM alive.
     */
    public static class DaemonThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            // Name and thread group come from the default factory; only the daemon flag changes.
            Thread thread = Executors.defaultThreadFactory().newThread(r);
            thread.setDaemon(true);
            return thread;
        }
    }
}
