package de.obvovan.adansonia.dtcoupdater.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.obvovan.adansonia.dtcoupdater.Configuration;
import de.obvovan.adansonia.dtcoupdater.ExternalConfiguration;
import de.obvovan.adansonia.dtcoupdater.resourcebundle.ModifiedControl;
import de.obvovan.adansonia.stubs.Backend;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Data packages against the backend stand-in, service run as UpdaterController runs it. */
public class UpdaterServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private static Path backendData;
	private static String backendUrl;
	private static ResourceBundle bundle;

	@BeforeClass
	public static void startBackendAndFx() throws Exception {
		try {
			// Platform.startup throws IllegalStateException when the toolkit already runs, for
			// example when another test class started it in the same JVM.
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
		}
		// Keeps the FX runtime alive with no window open, so runLater still works in later tests.
		Platform.setImplicitExit(false);
		// The bundle is loaded from the localization folder relative to the working directory,
		// with the program's own control.
		bundle = ResourceBundle.getBundle("dtcoupdater", Locale.ENGLISH,
				new URLClassLoader(new URL[] { new File("localization/").toURI().toURL() }), new ModifiedControl());
		backendData = Files.createTempDirectory("backend");
		// The port is found by binding port 0 and is released again before the backend binds it.
		int port = freePort();
		Backend.main(new String[] { Integer.toString(port), "--data", backendData.toString() });
		backendUrl = "http://127.0.0.1:" + port + "/json-interface";
	}

	@AfterClass
	public static void cleanUp() {
		FileUtils.deleteQuietly(backendData.toFile());
	}

	@Test
	public void downloadsPackagesIntoDataFoldersAndSavesHashes() throws Exception {
		Configuration c = configuration(backendUrl);
		Path data2 = c.getTransientData1Path(), data3 = c.getTransientData2Path();
		// A stale package in data3 must be gone after the download.
		Files.writeString(data3.resolve("old.upf"), "old");
		assertEquals(true, run(c, bundle.getString("LAUNCHER.SUCCESS")));

		// Each XML file is stored Base64-encoded, in its own folder.
		for (Path stored : new Path[] { data2.resolve("WorkshopData.xml"), data3.resolve("UpdateMatrix.xml") }) {
			byte[] original = Files.readAllBytes(backendData.resolve(stored.getFileName()));
			assertArrayEquals(original, Base64.getDecoder().decode(Files.readAllBytes(stored)));
		}
		// Packages are copied byte for byte into data3.
		for (String copied : new String[] { "DTCO_R2_demo_BASE.upf", "DTCO_R3_demo.zip" }) {
			assertArrayEquals(Files.readAllBytes(backendData.resolve(copied)), Files.readAllBytes(data3.resolve(copied)));
		}
		assertFalse(Files.exists(data3.resolve("old.upf")));
		assertFalse(Files.exists(data2.resolve("UpdateMatrix.xml")));

		// the saved hashes are the backend's: the next start leaves the folders alone
		ExternalConfiguration saved = ExternalConfiguration.load(c.getPermanentDataPath().resolve("config.xml"));
		// The saved hash has 64 characters.
		assertEquals(64, saved.getZip5Hash().length());
		// kept.upf survives the second run only if matching hashes skip both the download and the
		// folder cleanup.
		Files.writeString(data3.resolve("kept.upf"), "kept");
		Configuration next = new Configuration(c.getPermanentDataPath(), data2, data3, backendUrl, c.getUserId(), Locale.ENGLISH, saved);
		assertEquals(true, run(next, bundle.getString("LAUNCHER.SUCCESS")));
		assertTrue(Files.exists(data3.resolve("kept.upf")));
	}

	@Test
	public void unreachableBackendShowsNotConnected() throws Exception {
		// A freshly released port has no listener, so every request fails to connect.
		Configuration c = configuration("http://127.0.0.1:" + freePort() + "/json-interface");
		assertEquals(false, run(c, bundle.getString("LAUNCHER.ERRORSTATE.NOT_CONNECTED")));
		// Nothing is written to data3 when the backend cannot be reached.
		assertEquals(0, c.getTransientData2Path().toFile().list().length);
	}

	/** As AbstractLauncher.loadConfiguration builds it. */
	private Configuration configuration(String workshopReportUrl) throws Exception {
		Path root = tmp.getRoot().toPath();
		Path data1 = Files.createDirectories(root.resolve("data1"));
		ExternalConfiguration ext = new ExternalConfiguration(data1.resolve("config.xml"));
		ext.setWorkshopReportUrl(workshopReportUrl);
		ext.setUserId("tester_null");
		ext.save();
		ext = ExternalConfiguration.load(data1.resolve("config.xml"));
		return new Configuration(data1, Files.createDirectories(root.resolve("data2")), Files.createDirectories(root.resolve("data3")),
				ext.getWorkshopReportUrl(), ext.getUserId(), Locale.ENGLISH, ext);
	}

	/**
	 * Starts the service on the FX thread and waits up to 60 s. A failed run also counts down; the
	 * state then stays null and the asserts fail instead of hanging.
	 */
	private Boolean run(Configuration c, String expectedMessage) throws Exception {
		UpdaterService service = new UpdaterService(c, bundle);
		CountDownLatch done = new CountDownLatch(1);
		// Filled on the FX thread before the countdown, so the latch makes the values visible to
		// the test thread.
		Object[] state = new Object[3];
		Platform.runLater(() -> {
			service.setOnSucceeded(e -> {
				state[0] = service.getValue();
				state[1] = service.getMessage();
				state[2] = service.getProgress();
				done.countDown();
			});
			service.setOnFailed(e -> done.countDown());
			service.start();
		});
		assertTrue(done.await(60, TimeUnit.SECONDS));
		assertEquals(expectedMessage, state[1]);
		// Progress ends at 1.0 on the not-connected path as well.
		assertEquals(1.0, state[2]);
		return (Boolean) state[0];
	}

	private static int freePort() throws Exception {
		// Backlog 1, bound to loopback only.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}
}
