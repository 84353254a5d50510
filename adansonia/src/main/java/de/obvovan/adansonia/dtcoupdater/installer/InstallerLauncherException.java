/*
 * Checked exception for every failure InstallerLauncher reports, optionally wrapping the
 * underlying cause.
 */
package de.obvovan.adansonia.dtcoupdater.installer;

public class InstallerLauncherException extends Exception {

	private static final long serialVersionUID = 8473238008802902819L;

	public InstallerLauncherException(String message) {
		super(message);
	}

	public InstallerLauncherException(String message, Throwable cause) {
		super(message, cause);
	}

}
