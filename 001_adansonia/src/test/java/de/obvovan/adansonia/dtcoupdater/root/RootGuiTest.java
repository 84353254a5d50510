package de.obvovan.adansonia.dtcoupdater.root;

import static de.obvovan.adansonia.dtcoupdater.GuiTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J4 main window with the backend and one simulated cable (COM7), then J7 on that cable's view. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RootGuiTest {
	private static Path backendDir;
	private static Process device;
	private static Stage stage;

	@BeforeClass
	public static void startMainWindow() throws Exception {
		startFx();
		backendDir = Files.createTempDirectory("backend");
		// one successful update on record for the user
		Files.writeString(backendDir.resolve("results.jsonl"), "{\"serial\":\"ws-root\",\"dtco_serial\":\"1\",\"success\":\"TRUE\"}\n");
		String url = startBackend(backendDir, "--dtco", "10000001=r2") + "/json-interface";
		prepare(backendDir, "ws-root", url);
		Path simulator = Paths.get(System.getProperty("basedir"), "../stubs/dtco_simulator.py");
		device = new ProcessBuilder("python3", simulator.toString(), "--dir", WD.toString(), "--device", "COM7:r2:serial=10000001")
				.redirectErrorStream(true).redirectOutput(WD.resolve("dtco_simulator.log").toFile()).start();
		for (int i = 0; i < 50 && !Files.exists(WD.resolve("COM7")); i++) {
			Thread.sleep(100);
		}
		stage = fx(() -> {
			Stage s = new Stage();
			new RootLauncher().start(s);
			return s;
		});
	}

	@AfterClass
	public static void stopDevice() throws Exception {
		if (device != null) {
			device.destroy();
			if (!device.waitFor(5, TimeUnit.SECONDS)) {
				device.destroyForcibly();
			}
		}
		FileUtils.deleteQuietly(backendDir.toFile());
	}

	@Test
	public void a_mainWindowShowsUserCounterAndOneViewPerCable() throws Exception {
		assertTrue(stage.isShowing());
		assertEquals("ws-root", fx(() -> label(stage.getScene().getRoot(), "userIdLabel")));
		assertEquals("1", fx(() -> label(stage.getScene().getRoot(), "updateCounterLabel")));
		branch();
	}

	@Test
	public void b_branchButtonsStopStartAndClean() throws Exception {
		ResourceBundle text = bundle();
		// Stop during the first run's 3 s wait shows "Cancelled.", while waiting for the device "Interrupted."
		Set<String> stopped = Set.of(text.getString("UPDATESERVICE.CANCELLED"), text.getString("UPDATESERVICE.INTERRUPT"));
		Node branch = branch();
		for (int run = 0; run < 2; run++) {
			await("update running", 5, () -> enabled(branch, "stopButton") && !enabled(branch, "cleanButton"));
			fire(branch, "stopButton");
			await("stopped", 10, () -> enabled(branch, "startButton") && enabled(branch, "cleanButton")
					&& stopped.contains(label(branch, "updateStatusLabel")));
			if (run == 0) {
				fire(branch, "startButton");
			}
		}
		assertEquals(1, (int) fx(() -> views().size()));
		fire(branch, "cleanButton");
		assertEquals(0, (int) fx(() -> views().size()));
		// the cable is free again: a later poll gives it a new view
		assertTrue(branch() != branch);
	}

	private static List<Node> views() {
		return ((VBox) stage.getScene().lookup("#activeProcesses")).getChildren();
	}

	private static Node branch() throws Exception {
		await("view for COM7", 20, () -> views().size() == 1 && "COM7".equals(label(views().get(0), "headerLabel")));
		return fx(() -> views().get(0));
	}
}
