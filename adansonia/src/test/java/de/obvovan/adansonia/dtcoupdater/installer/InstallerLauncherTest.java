package de.obvovan.adansonia.dtcoupdater.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstallerLauncherTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void newerInstallerIsStartedWithForceInstall() throws Exception {
		Path updates = tmp.newFolder("updates").toPath(), target = tmp.newFolder("target").toPath();
		Path args = tmp.getRoot().toPath().resolve("args");
		Path installer = updates.resolve("Setup_DtcoUpdater_1.0.0.1.exe");
		// The fake installer is a shell script that writes its arguments one per line. It writes
		// to a .part file and then renames it, so the poll never reads a half-written file.
		Files.writeString(installer, "#!/bin/sh\nprintf '%s\\n' \"$@\" > '" + args + ".part' && mv '" + args + ".part' '" + args + "'\n");
		installer.toFile().setExecutable(true);

		new InstallerLauncher("1.0.0.0", updates, target).startUpdater(installer);
		// The installer runs as its own process, so the test polls up to 100 × 50 ms = 5 s for its
		// output.
		for (int i = 0; i < 100 && !Files.exists(args); i++) {
			Thread.sleep(50);
		}
		// Exactly one argument is expected: -FORCEINSTALL= followed by the quoted absolute target
		// path.
		assertEquals("-FORCEINSTALL=\"" + target.toAbsolutePath() + "\"\n", Files.readString(args));
	}

	/** A wrong "newer" decision would try to start the empty, non-executable installer and throw. */
	@Test
	public void versionRules() throws Exception {
		Path updates = tmp.newFolder("updates").toPath(), target = tmp.newFolder("target").toPath();
		Path missing = tmp.getRoot().toPath().resolve("missing");
		assertRefused("1.0.0.0", updates, target); // no installer
		Files.createFile(updates.resolve("Setup_DtcoUpdater_1.0.0.1.exe"));
		// A running version equal to or above the installer's version starts nothing.
		new InstallerLauncher("1.0.0.1", updates, target).startUpdateIfNecessary();
		new InstallerLauncher("2.0.0.0", updates, target).startUpdateIfNecessary();
		// A dev version does nothing even with both folders missing, where a numbered version is
		// refused.
		new InstallerLauncher("dev", missing, missing).startUpdateIfNecessary();
		assertRefused("1.0.0.1", missing, target);
		assertRefused("1.0.0.1", updates, missing);
		// A version with only three parts is refused.
		assertRefused("1.0.0", updates, target);
		Files.createFile(updates.resolve("Setup_DtcoUpdater_1.0.0.2.exe"));
		assertRefused("1.0.0.1", updates, target); // two installers
		Files.delete(updates.resolve("Setup_DtcoUpdater_1.0.0.1.exe"));
		Files.move(updates.resolve("Setup_DtcoUpdater_1.0.0.2.exe"), updates.resolve("Setup_DtcoUpdater_x.0.0.2.exe"));
		// An installer whose file name carries a non-numeric version is refused.
		assertRefused("1.0.0.1", updates, target);
	}

	private static void assertRefused(String version, Path updates, Path target) {
		assertThrows(InstallerLauncherException.class, () -> new InstallerLauncher(version, updates, target).startUpdateIfNecessary());
	}
}
