package de.obvovan.adansonia.dtcoupdate.updateresult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.obvovan.adansonia.dtcoupdate.updateresult.UpdateResultUploadException.UpdateResultUploadResult;
import de.obvovan.adansonia.httpscommunicator.HttpsHandler;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateResultListTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void savedListLoadsAgain() throws Exception {
		Path path = tmp.getRoot().toPath().resolve("updateResultList.v2.xml");
		UpdateResultList list = UpdateResultList.load(path); // missing file: empty list, written anew
		assertTrue(list.getSuccessList().isEmpty());
		list.addDtcoUpgrade("4711", true);
		list.save();

		List<UpdateResult> loaded = UpdateResultList.load(path).getSuccessList();
		assertEquals(1, loaded.size());
		assertEquals("4711", loaded.get(0).getDtcoSerial());
		assertTrue(loaded.get(0).isUpdateSuccessfull());
	}

	@Test
	public void uploadMarksAcceptedAndReportsIncomplete() throws Exception {
		Set<String> accepted = ConcurrentHashMap.newKeySet();
		accepted.add("1");
		// Port 0 lets the system choose a free port; it is read back when the handler URL is
		// built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// The server expects the JSON URL-encoded after a "data=" prefix; any other body makes
			// this parsing fail.
			JSONObject request = new JSONObject(URLDecoder.decode(body.substring("data=".length()), StandardCharsets.UTF_8));
			// Only accepted serials get the exact success literal that the list checks for.
			byte[] answer = (accepted.contains(request.getString("dtco_serial")) ? "sucess" : "denied").getBytes();
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		try {
			HttpsHandler handler = new HttpsHandler("http://127.0.0.1:" + server.getAddress().getPort() + "/", HttpsHandler.POST_REQUEST_WST);
			UpdateResultList list = new UpdateResultList();
			list.addDtcoUpgrade("1", true);
			list.addDtcoUpgrade("2", false);
			try {
				// The first call accepts serial 1 and denies serial 2, so entry 1 is marked and
				// the call reports INCOMPLETE.
				list.sendToServer(handler, "user", true);
				fail();
			} catch (UpdateResultUploadException e) {
				assertEquals(UpdateResultUploadResult.INCOMPLETE, e.getStatus());
			}
			assertTrue(list.getSuccessList().get(0).isTransferd());
			assertFalse(list.getSuccessList().get(1).isTransferd());

			accepted.add("2");
			// Entry 1 is already transferred, so only entry 2 is sent; returning without an
			// exception means all uploads succeeded.
			list.sendToServer(handler, "user", true);
			assertTrue(list.getSuccessList().get(1).isTransferd());
		} finally {
			server.stop(0);
		}
	}

	@Test(timeout = 20000)
	public void uploadWithoutServerReportsConnection() throws Exception {
		int port;
		// The port is taken and then released, so nothing should be listening on it and the
		// connection check fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort(); // free again once closed
		}
		UpdateResultList list = new UpdateResultList();
		list.addDtcoUpgrade("1", true);
		try {
			list.sendToServer(new HttpsHandler("http://127.0.0.1:" + port + "/"), "user", true);
			fail();
		} catch (UpdateResultUploadException e) {
			assertEquals(UpdateResultUploadResult.SERVERCONNECTION, e.getStatus());
		}
		// The connection failure happens before any post, so the entry stays pending.
		assertFalse(list.getSuccessList().get(0).isTransferd());
	}
}
