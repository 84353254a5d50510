package de.obvovan.adansonia.dtcoupdater;

import de.obvovan.adansonia.dtcoupdater.resourcebundle.ModifiedControl;
import de.obvovan.adansonia.stubs.Backend;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;

import org.apache.commons.io.FileUtils;

/** Set-up shared by the GUI tests: toolkit, working directory (surefire's), backend stand-in. */
public final class GuiTestKit {
	/**
	 * Resolved once at class load; the tests read and write data1 to data3 and localization under
	 * it.
	 */
	public static final Path WD = Paths.get("").toAbsolutePath();

	private GuiTestKit() {
	}

	public static void startFx() {
		try {
			// startup throws when the toolkit already runs, so every test class may call this.
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
		}
		// Keeps the toolkit alive after the last window closes, so later tests in this JVM can
		// still open windows.
		Platform.setImplicitExit(false);
	}

	public static <T> FutureTask<T> later(Callable<T> c) {
		FutureTask<T> t = new FutureTask<>(c);
		// Exceptions thrown by c surface from get() wrapped in ExecutionException.
		Platform.runLater(t);
		return t;
	}

	public static <T> T fx(Callable<T> c) throws Exception {
		// Waits at most 10 seconds, then throws TimeoutException; a call that opens a modal dialog
		// would hit that limit.
		return later(c).get(10, TimeUnit.SECONDS);
	}

	/** Polls the condition on the JavaFX thread. */
	public static void await(String what, int seconds, Callable<Boolean> condition) throws Exception {
		// The long multiply keeps large second counts from overflowing int.
		long end = System.currentTimeMillis() + seconds * 1000L;
		// Checked at least once, even with zero seconds, then every 100 ms.
		while (!fx(condition)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(100);
		}
	}

	public static ResourceBundle bundle() throws Exception {
		// Same lookup as AbstractLauncher.loadResourceBundle, fixed to English.
		URLClassLoader loader = new URLClassLoader(new URL[] { WD.resolve("localization").toUri().toURL() });
		return ResourceBundle.getBundle("dtcoupdater", Locale.ENGLISH, loader, new ModifiedControl());
	}

	/** Text of the labeled control with that fx:id under the node; call on the JavaFX thread. */
	public static String label(Node node, String fxId) {
		// Throws NullPointerException when no node has that id and ClassCastException when it is
		// not Labeled.
		return ((Labeled) node.lookup("#" + fxId)).getText();
	}

	public static boolean enabled(Node node, String fxId) {
		return !node.lookup("#" + fxId).isDisabled();
	}

	public static void fire(Node node, String fxId) throws Exception {
		fx(() -> {
			((ButtonBase) node.lookup("#" + fxId)).fire();
			return null;
		});
	}

	/** Starts the backend on a free port with its demo data in dir; returns its base URL. */
	public static String startBackend(Path dir, String... args) throws Exception {
		String url = freeAddress();
		String[] all = new String[args.length + 3];
		// The port is the text after the last colon: a URL ending ":54321" gives "54321".
		all[0] = url.substring(url.lastIndexOf(':') + 1);
		all[1] = "--data";
		all[2] = dir.toString();
		System.arraycopy(args, 0, all, 3, args.length);
		Backend.main(all);
		return url;
	}

	/** http://127.0.0.1:port with a port nothing listens on. */
	public static String freeAddress() throws Exception {
		// Port 0 lets the system choose; the socket closes on return, freeing the port for the
		// caller.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return "http://127.0.0.1:" + s.getLocalPort();
		}
	}

	/**
	 * Fresh data folders holding the backend's packages as the updater leaves them, the driver file
	 * RootLauncher checks, and data1/config.xml.
	 */
	public static void prepare(Path backendDir, String userId, String url) throws Exception {
		for (String d : new String[] { "data1", "data2", "data3" }) {
			// Cleared each time so files from earlier tests do not carry over; all tests share
			// these folders.
			FileUtils.deleteDirectory(WD.resolve(d).toFile());
			Files.createDirectories(WD.resolve(d));
		}
		Files.write(WD.resolve("C:\\Windows\\System32\\ftd2xx.dll"), new byte[0]);
		Base64.Encoder b64 = Base64.getEncoder();
		// Encoded as SimplestFileEncryption.encrypt does; the upf package is copied unencoded.
		Files.write(WD.resolve("data2/WorkshopData.xml"), b64.encode(Files.readAllBytes(backendDir.resolve("WorkshopData.xml"))));
		Files.write(WD.resolve("data3/UpdateMatrix.xml"), b64.encode(Files.readAllBytes(backendDir.resolve("UpdateMatrix.xml"))));
		Files.copy(backendDir.resolve("DTCO_R2_demo_BASE.upf"), WD.resolve("data3/DTCO_R2_demo_BASE.upf"));
		config(userId, url);
	}

	public static void config(String userId, String url) throws Exception {
		ExternalConfiguration c = new ExternalConfiguration(WD.resolve("data1/config.xml"));
		c.setUserId(userId);
		c.setWorkshopReportUrl(url);
		// A locale without country reads back as none, so start-up falls back to
		// Locale.getDefault().
		c.setLocale(Locale.ENGLISH);
		// skipUpdate lets the updater window pass straight on to the main window.
		c.setSkipUpdate(true);
		c.save();
	}
}
