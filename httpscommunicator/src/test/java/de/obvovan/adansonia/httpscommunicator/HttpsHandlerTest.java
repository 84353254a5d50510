package de.obvovan.adansonia.httpscommunicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class HttpsHandlerTest {

	@Test
	public void postsPrefixAndEncodedRequestAndReturnsAnswer() throws Exception {
		AtomicReference<String> body = new AtomicReference<>();
		AtomicReference<String> auth = new AtomicReference<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			body.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			auth.set(exchange.getRequestHeaders().getFirst("Authorization"));
			byte[] answer = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		try {
			HttpsHandler handler = new HttpsHandlerWithBearer("http://127.0.0.1:" + server.getAddress().getPort() + "/", "data=");
			handler.isConnected();
			assertEquals("{\"ok\":true}", handler.post("{\"a\":\"b&c\"}"));
			assertEquals("data=%7B%22a%22%3A%22b%26c%22%7D", body.get());
			assertEquals(true, auth.get().startsWith("Bearer "));
			assertEquals("{\"ok\":true}", handler.postWithoutLogging("{}"));
			assertEquals("data=%7B%7D", body.get());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void nothingListeningThrowsHttpsHandlerException() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		HttpsHandler handler = new HttpsHandler("http://127.0.0.1:" + port + "/");
		handler.close(); // before any connection
		assertThrows(HttpsHandlerException.class, handler::isConnected);
	}
}
