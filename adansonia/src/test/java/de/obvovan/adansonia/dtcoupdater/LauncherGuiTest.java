package de.obvovan.adansonia.dtcoupdater;

import static de.obvovan.adansonia.dtcoupdater.GuiTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.obvovan.adansonia.dtcoupdater.root.RootLauncher;
import de.obvovan.adansonia.dtcoupdater.updater.UpdaterLauncher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Start-up, and the main window without an update counter; no cables in this JVM. */
public class LauncherGuiTest {
	/**
	 * Started once per class; both tests reuse it and reset the data folders through prepare.
	 */
	private static Path backendDir;
	private static String backend;

	@BeforeClass
	public static void startBackend() throws Exception {
		startFx();
		backendDir = Files.createTempDirectory("backend");
		backend = GuiTestKit.startBackend(backendDir);
	}

	@AfterClass
	public static void cleanUp() {
		FileUtils.deleteQuietly(backendDir.toFile());
	}

	@Test
	public void startRemakesUnreadableConfigAndOpensMainWindow() throws Exception {
		prepare(backendDir, "ws-start", backend + "/json-interface");
		Path config = WD.resolve("data1/config.xml");
		Files.writeString(config, "unreadable");
		// Stages must be created on the JavaFX thread.
		Stage first = fx(Stage::new);
		// Started with later, not fx: start blocks inside the id dialog's showAndWait until the
		// test cancels it.
		FutureTask<Object> start = later(() -> {
			new UpdaterLauncher().start(first);
			return null;
		});
		// the fresh config has no user id: the id dialog asks, cancelling it ends start-up quietly
		await("id dialog", 10, () -> window("dialog") != null);
		fx(() -> {
			((Button) ((DialogPane) window("dialog").getScene().getRoot()).lookupButton(ButtonType.CANCEL)).fire();
			return null;
		});
		start.get(10, TimeUnit.SECONDS);
		// Cancelling returns before the stage is ever shown.
		assertFalse(first.isShowing());
		// The remade file was saved without an id, and cancelling saved nothing.
		assertNull(ExternalConfiguration.load(config).getUserId());

		// Writes the id so the second start skips the dialog.
		config("ws-start", backend + "/json-interface");
		Stage updater = fx(Stage::new);
		fx(() -> {
			new UpdaterLauncher().start(updater);
			return null;
		});
		// skipUpdate: the updater window gives way to the main window by itself
		await("main window", 10, () -> !updater.isShowing() && window("ws-start") != null);
		assertTrue(fx(() -> window("ws-start").getTitle()).startsWith("DtcoUpdater"));
	}

	@Test
	public void mainWindowShowsUnknownCounter() throws Exception {
		// the backend answers this address, but with no counter
		prepare(backendDir, "ws-none", backend + "/download/none");
		Stage stage = fx(() -> {
			Stage s = new Stage();
			new RootLauncher().start(s);
			return s;
		});
		assertTrue(stage.isShowing());
		assertEquals("ws-none", fx(() -> label(stage.getScene().getRoot(), "userIdLabel")));
		// A question mark stands for an unknown counter.
		assertEquals("?", fx(() -> label(stage.getScene().getRoot(), "updateCounterLabel")));
	}

	/** The showing dialog ("dialog") or main window of that user id. */
	private static Stage window(String what) {
		// A dialog is any showing window with a DialogPane root; a main window has
		// updateCounterLabel and the given userIdLabel text. Reads the window list, so call it on
		// the JavaFX thread.
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && (what.equals("dialog") ? w.getScene().getRoot() instanceof DialogPane
					: w.getScene().lookup("#updateCounterLabel") != null && what.equals(label(w.getScene().getRoot(), "userIdLabel")))) {
				return (Stage) w;
			}
		}
		return null;
	}
}
