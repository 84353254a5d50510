package de.obvovan.adansonia.dtcoupdater.root;

import static de.obvovan.adansonia.dtcoupdater.GuiTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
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

/** The main window with the backend and one simulated cable (COM7), then the branch buttons on that cable's view. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RootGuiTest {
	/**
	 * Shared by all tests. The methods run in name order because b and c rely on the window state
	 * that a leaves behind.
	 */
	private static Path backendDir;
	private static Process device;
	private static Stage stage;

	@BeforeClass
	public static void startMainWindow() throws Exception {
		startFx();
		backendDir = Files.createTempDirectory("backend");
		// one successful update on record for the user
		Files.writeString(backendDir.resolve("results.jsonl"), "{\"serial\":\"ws-root\",\"dtco_serial\":\"1\",\"success\":\"TRUE\"}\n");
		// Registers serial 10000001 as r2, which is the serial the COM7 simulator reports.
		String url = startBackend(backendDir, "--dtco", "10000001=r2") + "/json-interface";
		prepare(backendDir, "ws-root", url);
		device = simulator("COM7", "COM7:r2:serial=10000001");
		stage = fx(() -> {
			Stage s = new Stage();
			new RootLauncher().start(s);
			return s;
		});
	}

	@AfterClass
	public static void stopDevice() throws Exception {
		stop(device);
		FileUtils.deleteQuietly(backendDir.toFile());
	}

	/** Starts simulated devices; returns once the link of the last one named is there. */
	private static Process simulator(String last, String... devices) throws Exception {
		// The basedir system property must be set, or building the script path fails.
		List<String> command = new ArrayList<>(List.of("python3",
				Paths.get(System.getProperty("basedir"), "../stubs/dtco_simulator.py").toString(), "--dir", WD.toString()));
		for (String d : devices) {
			command.add("--device");
			command.add(d);
		}
		Process p = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(WD.resolve("dtco_simulator.log").toFile())).start();
		// Waits up to 50 × 100 ms = 5 s for the last device link. If the link never appears, the
		// method returns anyway and the later awaits fail.
		for (int i = 0; i < 50 && !Files.exists(WD.resolve(last)); i++) {
			Thread.sleep(100);
		}
		return p;
	}

	/**
	 * Null is accepted because startup may fail before the simulator exists. A process that
	 * ignores destroy for 5 s is killed forcibly.
	 */
	private static void stop(Process device) throws Exception {
		if (device != null) {
			device.destroy();
			if (!device.waitFor(5, TimeUnit.SECONDS)) {
				device.destroyForcibly();
			}
		}
	}

	@Test
	public void a_mainWindowShowsUserCounterAndOneViewPerCable() throws Exception {
		assertTrue(stage.isShowing());
		assertEquals("ws-root", fx(() -> label(stage.getScene().getRoot(), "userIdLabel")));
		assertEquals("1", fx(() -> label(stage.getScene().getRoot(), "updateCounterLabel")));
		// Also checks that COM7 has exactly one view.
		branch();
	}

	@Test
	public void b_branchButtonsStopStartAndClean() throws Exception {
		ResourceBundle text = bundle();
		// Stop during the first run's 3 s wait shows "Cancelled.", while waiting for the device "Interrupted."
		Set<String> stopped = Set.of(text.getString("UPDATESERVICE.CANCELLED"), text.getString("UPDATESERVICE.INTERRUPT"));
		Node branch = branch();
		for (int run = 0; run < 2; run++) {
			// the run's task has begun once it shows a status; a stop before that leaves the label empty
			await("update running", 5, () -> enabled(branch, "stopButton") && !enabled(branch, "cleanButton")
					&& !label(branch, "updateStatusLabel").isEmpty());
			fire(branch, "stopButton");
			await("stopped", 10, () -> enabled(branch, "startButton") && enabled(branch, "cleanButton")
					&& stopped.contains(label(branch, "updateStatusLabel")));
			// Only the first run is restarted, so the loop ends in the stopped state that the
			// clean button needs.
			if (run == 0) {
				fire(branch, "startButton");
			}
		}
		// Stopping keeps the view; only clean removes it.
		assertEquals(1, (int) fx(() -> views().size()));
		fire(branch, "cleanButton");
		assertEquals(0, (int) fx(() -> views().size()));
		// the cable is free again: a later poll gives it a new view
		assertTrue(branch() != branch);
	}

	/**
	 * A device that reports no software version ends in "failed"; a cable whose port is gone before
	 * the update opens it ends in the start error. Neither leaves a file task spinning.
	 */
	@Test
	public void c_devicesThatEndEarlyEndTheirViews() throws Exception {
		ResourceBundle text = bundle();
		Process devices = simulator("COM9", "COM8:r2:serial=10000002:version=0", "COM9:r2:serial=10000003");
		try {
			Node noPort = view("COM9");
			// The link is deleted once the view exists, so the port is gone by the time the update
			// opens it.
			Files.delete(WD.resolve("COM9"));
			Node noVersion = view("COM8");
			await("start error", 20, () -> text.getString("UPDATESERVICE.COMMUNICATION_START_ERROR").equals(label(noPort, "updateStatusLabel")));
			await("failed", 30, () -> text.getString("UPDATESERVICE.FAILED").equals(label(noVersion, "updateStatusLabel")));
			// Scans every thread's stack, so a file task still running anywhere in the JVM keeps
			// this wait from passing.
			await("file tasks ended", 10, () -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
					.noneMatch(f -> f.getMethodName().equals("parseAndInjectUpdateFiles")));
		} finally {
			stop(devices);
		}
	}

	private static Node view(String port) throws Exception {
		// Waits for the header, then fetches the view on the FX thread.
		await("view for " + port, 20, () -> views().stream().anyMatch(v -> port.equals(label(v, "headerLabel"))));
		return fx(() -> views().stream().filter(v -> port.equals(label(v, "headerLabel"))).findFirst().get());
	}

	private static List<Node> views() {
		return ((VBox) stage.getScene().lookup("#activeProcesses")).getChildren();
	}

	private static Node branch() throws Exception {
		// Requires exactly one view, so this also fails while another cable's view is still
		// present.
		await("view for COM7", 20, () -> views().size() == 1 && "COM7".equals(label(views().get(0), "headerLabel")));
		return fx(() -> views().get(0));
	}
}
