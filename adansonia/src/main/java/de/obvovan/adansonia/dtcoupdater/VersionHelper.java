/*
 * Reads the version and the commit hash once from the manifest attributes of Main's package. Each
 * value that is absent falls back to "dev". The commit hash comes from the implementation vendor
 * attribute.
 */
package de.obvovan.adansonia.dtcoupdater;

public class VersionHelper {

	private static final String DEV = "dev";
	private static String version;
	private static String commitHash;

	public static String getVersion() {
		// Either getter fills both fields, since readVersion() sets them together.
		if (VersionHelper.version == null) {
			readVersion();
		}
		return VersionHelper.version;
	}

	public static String getCommitHash() {
		if (VersionHelper.commitHash == null) {
			readVersion();
		}
		return VersionHelper.commitHash;
	}

	public static String getDevVersion() {
		return DEV;
	}

	private static void readVersion() {

		// This will only work if executed by the correctly packed jar file
		Package p = Main.class.getPackage();
		VersionHelper.version = p.getImplementationVersion();
		if (VersionHelper.version == null) {
			VersionHelper.version = getDevVersion();
		}
		VersionHelper.commitHash = p.getImplementationVendor();
		if (VersionHelper.commitHash == null) {
			VersionHelper.commitHash = getDevVersion();
		}

		return;
	}
}
