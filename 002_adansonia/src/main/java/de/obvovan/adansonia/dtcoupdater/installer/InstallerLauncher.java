/*
 * Decides at startup whether a newer installer sits in the update folder and, if so, launches it
 * and ends the JVM. startUpdateIfNecessary checks that both folders exist, skips everything for
 * the dev version, and requires the local version to match the version pattern. It then requires
 * exactly one file matching the installer glob, cuts the version out of that file's name and
 * compares the two versions as plain integers. If the local version is lower, startUpdater spawns
 * the installer with the target folder as an argument, and System.exit(0) follows.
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
		this.localVersion = version;
		this.updateFolder = updateFolder;
		this.targetFolder = targetFolder;
	}

	public void startUpdateIfNecessary() throws InstallerLauncherException {

		logger.info("Starting update check with:");
		logger.info("localVersion= " + localVersion);
		logger.info("updateFolder= " + updateFolder);
		logger.info("targetFolder= " + targetFolder);

		if (!updateFolder.toFile().exists() || !updateFolder.toFile().isDirectory()) {
			throw new InstallerLauncherException("No updateFolder.");
		}

		if (!targetFolder.toFile().exists() || !targetFolder.toFile().isDirectory()) {
			throw new InstallerLauncherException("No targetFolder.");
		}

		// The dev check runs before the pattern check, so the dev version string never has to
		// match the pattern.
		if (VersionHelper.getDevVersion().equals(localVersion)) {
			logger.info("Local version is dev, skipping update");
			return;
		}

		if (!localVersion.matches(VERSION_PATTERN)) {
			throw new InstallerLauncherException("Bad current version string: " + localVersion);
		}

		// Find the current installer
		List<Path> filesFound = new ArrayList<>();
		try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(updateFolder, UPDATER_FILENAME_PATTERN)) {
			dirStream.forEach(path -> filesFound.add(path));
		} catch (IOException e) {
			throw new InstallerLauncherException("Error streaming directory.", e);
		}

		// Zero matches and several matches both throw, so a leftover second installer blocks the
		// update instead of one being picked.
		if (filesFound.size() != 1) {
			throw new InstallerLauncherException("Bad number of files: " + filesFound.size());
		}

		Path installer = filesFound.get(0);
		String newestVersion = extractInstallerVersion(installer);
		logger.info("Installer version is: " + newestVersion);

		if (compareVersions(localVersion, newestVersion)) {
			logger.info("No update needed");
			return;
		}

		logger.info("Update needed");
		startUpdater(installer);
		logger.info("Exiting");
		// The spawned installer is not waited for; this process ends right after starting it.
		System.exit(0);
	}

	private String extractInstallerVersion(Path installer) throws InstallerLauncherException {
		String fileName = installer.toFile().getName();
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
		// The target folder is passed as a single -FORCEINSTALL="..." argument with the quotes
		// embedded.
		processBuilder.command().add("-FORCEINSTALL=\"" + targetFolder.toAbsolutePath() + "\"");
		try {
			processBuilder.start();
		} catch (IOException e) {
			throw new InstallerLauncherException("Failed to start process", e);
		}
	}

}
