package de.obvovan.adansonia.dtcoupdater.branch;

import static de.obvovan.adansonia.dtcoupdater.GuiTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.obvovan.adansonia.dtcoupdate.cable.UpdateCableDevice;
import de.obvovan.adansonia.dtcoupdate.updateresult.UpdateResult;
import de.obvovan.adansonia.dtcoupdate.updateresult.UpdateResultList;
import de.obvovan.adansonia.dtcoupdater.Configuration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.concurrent.Worker;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** Result upload: the result of an update run saved to data1 and sent to the backend, as a branch chains it. */
public class BranchUploadServiceGuiTest {

	@Test
	public void resultIsSavedAndSentOrNoConnectionShown() throws Exception {
		startFx();
		Path backendDir = Files.createTempDirectory("backend");
		try {
			String url = startBackend(backendDir) + "/json-interface";
			prepare(backendDir, "ws-upload", url);
			// Both uploads share this list, so the second result is appended after the first.
			Path listFile = WD.resolve("data1/updateResultList.v2.xml");
			UpdateResultList list = UpdateResultList.load(listFile);
			ResourceBundle text = bundle();

			// With the backend reachable, the result is sent and recorded in results.jsonl.
			assertEquals(text.getString("UPLOADSERVICE.UPLOAD_COMPLETE"), upload(url, list, 12345678));
			assertTrue(Files.readString(backendDir.resolve("results.jsonl")).contains("\"dtco_serial\":\"12345678\""));

			// Nothing listens at a fresh free address, so the upload reports the connection
			// message while the result is still saved.
			assertEquals(text.getString("UPLOADSERVICE.SERVER_CONNECTION"), upload(freeAddress(), list, 87654321));
			List<UpdateResult> saved = UpdateResultList.load(listFile).getSuccessList();
			assertEquals(2, saved.size());
			// The first result is marked as transferred, the second is not.
			assertTrue(saved.get(0).isTransferd());
			assertEquals("87654321", saved.get(1).getDtcoSerial());
			assertFalse(saved.get(1).isTransferd());
		} finally {
			FileUtils.deleteQuietly(backendDir.toFile());
		}
	}

	private static String upload(String url, UpdateResultList list, int serial) throws Exception {
		Configuration c = new Configuration(WD.resolve("data1"), WD.resolve("data2"), WD.resolve("data3"), url, "ws-upload", Locale.ENGLISH, null);
		BranchData data = new BranchData(c, null, new UpdateCableDevice(7), null, list, null);
		UpdateResult result = new UpdateResult(serial, (short) 0x0412, true);
		BranchUploadService service = new BranchUploadService(data, () -> result, bundle());
		fx(() -> {
			// A JavaFX Service must be started on the JavaFX thread; its state and message are
			// read there too.
			service.start();
			return null;
		});
		await("upload", 20, () -> service.getState() == Worker.State.SUCCEEDED);
		return fx(service::getMessage);
	}
}
