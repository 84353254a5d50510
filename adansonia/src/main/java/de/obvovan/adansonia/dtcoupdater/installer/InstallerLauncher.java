/*
 * Decides at startup whether an installer in the update folder is newer than the running version,
 * and if so launches it against the target folder and ends the JVM. A dev version skips the whole
 * check. A missing folder, a malformed version, or anything other than exactly one matching
 * installer throws InstallerLauncherException. The installer's version is cut from a fixed
 * position in its file name, and both versions are compared as integers after their dots are
 * removed.
 */
package de.obvovan.adansonia.dtcoupdater.installer;

import de.obvovan.adansonia.dtcoupdater.VersionHelper;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallerLauncher {
	private final Logger logger = LoggerFactory.getLogger(InstallerLauncher.class);

	private static final String UPDATER_FILENAME_PATTERN = "Setup_DtcoUpdater_*.exe";
	private static final String VERSION_PATTERN = "^[1-9]\\.\\d\\.\\d\\.\\d$";

	private String localVersion;
	private Path updateFolder;
	private Path targetFolder;

	public InstallerLauncher(String version, Path updateFolder, Path targetFolder) {
		localVersion = version;
		this.updateFolder = updateFolder;
		this.targetFolder = targetFolder;
	}

	public void startUpdateIfNecessary() throws InstallerLauncherException {
		logger.info("Starting update check with:");
		logger.info("localVersion= " + localVersion);
		logger.info("updateFolder= " + updateFolder);
		logger.info("targetFolder= " + targetFolder);

		// The dev check comes before every other check, so a dev build runs even without an update
		// folder.
		if (VersionHelper.getDevVersion().equals(localVersion)) {
			logger.info("Local version is dev, skipping update");
			return;
		}

		if (!updateFolder.toFile().exists() || !updateFolder.toFile().isDirectory()) {
			throw new InstallerLauncherException("No updateFolder.");
		}

		if (!targetFolder.toFile().exists() || !targetFolder.toFile().isDirectory()) {
			throw new InstallerLauncherException("No targetFolder.");
		}

		if (!localVersion.matches(VERSION_PATTERN)) {
			throw new InstallerLauncherException("Bad current version string: " + localVersion);
		}
		
		List<Path> filesFound = new ArrayList<>();
		// The glob selects installer files by name, and try-with-resources closes the stream.
		try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(updateFolder, UPDATER_FILENAME_PATTERN)) {
				dirStream.forEach(x -> filesFound.add(x));
		} catch (IOException ex) {
			throw new InstallerLauncherException("Error streaming directory.", ex);
		}
		
		// Zero installers and several installers are both rejected, because no choice is made
		// among candidates.
		if (filesFound.size() != 1) {
			throw new InstallerLauncherException("Bad number of files: " + filesFound.size());
		}
		
		Path installer = filesFound.get(0);
		
		String newestVersion = extractInstallerVersion(installer);		
		logger.info("Installer version is: " + newestVersion);
		
		// Equal versions count as up to date, so an installer of the same version is not run
		// again.
		if (compareVersions(localVersion, newestVersion)) {
			logger.info("No update needed");
		} else {
			logger.info("Update needed");
			startUpdater(installer);
			logger.info("Exiting");
			// The started installer is not waited for, and the JVM exits right after launching it.
			System.exit(0);
		}
	}

	private String extractInstallerVersion(Path installer) throws InstallerLauncherException {
		String fileName = installer.toFile().getName();
		// The version is read at a fixed offset and length, so the name must start with exactly
		// this prefix followed by a seven-character version; a shorter one fails the pattern.
		Integer startIndex = "Setup_DtcoUpdater_".length();
		Integer endIndex = startIndex + "1.0.0.0".length();
		String versionString = fileName.substring(startIndex, Math.min(endIndex, fileName.length()));
		if (!versionString.matches(VERSION_PATTERN)) {
			throw new InstallerLauncherException("Bad new version string: " + versionString);
		}
		
		return versionString;
	}

	private Boolean compareVersions(String localVersion, String fileVersion) {
		String localVersionCondensed = localVersion.replace(".", "");
		Integer localVersionInt = Integer.parseInt(localVersionCondensed);
		
		String fileVersionCondensed = fileVersion.replace(".", "");
		Integer fileVersionInt = Integer.parseInt(fileVersionCondensed);
		
		return localVersionInt >= fileVersionInt;
	}

	public void startUpdater(Path installer) throws InstallerLauncherException {
		ProcessBuilder processBuilder = new ProcessBuilder(installer.toAbsolutePath().toString());

		// The target folder is passed as one extra argument, with its absolute path wrapped in
		// quotes.
		processBuilder.command().add("-FORCEINSTALL=\"" + targetFolder.toAbsolutePath() + "\"");

		try {
			processBuilder.start();
		} catch (IOException ex) {
			throw new InstallerLauncherException("Failed to start process", ex);
		}
	}
}
