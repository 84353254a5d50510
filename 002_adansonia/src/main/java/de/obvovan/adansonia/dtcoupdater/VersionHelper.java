/*
 * Supplies the software version. It reads the Implementation-Version from the manifest of Main's
 * package once, on first request, and uses dev when no value is present.
 */
package de.obvovan.adansonia.dtcoupdater;

public class VersionHelper {
    private static final String DEV = "dev"; //$NON-NLS-1$
    private static String version;

    public static String getVersion() {
        if (version == null) {
            readVersion();
        }

        return version;
    }

    public static String getDevVersion() {
        return DEV;
    }

    private static String readVersion() {
        version = Main.class.getPackage().getImplementationVersion();

        if (version == null) {
            version = DEV;
        }

        return version;
    }
}
