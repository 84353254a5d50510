// Stand-in for the backend's workshop report JSON interface (and its package downloads): a small
// HTTP server on 127.0.0.1 that answers the program's requests from its data folder and its state.
package de.obvovan.adansonia.stubs;

import de.obvovan.adansonia.dtcoupdate.Helper;
import de.obvovan.adansonia.dtcoupdate.updatefiles.certificate.CryptoHelper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Backend {

	/** Status the program reads as "update available"; any other status means up to date. */
	static final String UPDATE_AVAILABLE = "UA";
	static final String UP_TO_DATE = "NA";
	/** The literal UpdateResultList checks (sic). */
	static final String RESULT_ACCEPTED = "sucess";
	/** Transport key length per DTCO kind: R2 sends it in one frame with a one-byte length, R3 (SWUM < 5) and R4 (SWUM 5) in two halves. */
	static final Map<String, Integer> KEY_LENGTHS = Map.of("r2", 128, "r3", 256, "r4", 384);
	private static final Pattern HASH_KEY = Pattern.compile("zip(\\d+)_hash");

	private final Path dir;
	private final Map<Integer, Pkg> packages = new TreeMap<>();
	private final Map<Integer, String> dtcoKinds;
	private final Map<String, Integer> counters = new ConcurrentHashMap<>();
	private final Map<String, Integer> downloads = new ConcurrentHashMap<>();
	private final byte[] secret;

	/** A package as served: zip with update.xml and data.zip, hash of data.zip as upper case hex. */
	record Pkg(int id, String file, byte[] zip, String hash, String desc) {
	}

	Backend(Path dir, Map<Integer, String> dtcoKinds) throws Exception {
		this.dir = dir;
		this.dtcoKinds = dtcoKinds;
		Path secretFile = dir.resolve("server.secret");
		if (!Files.exists(secretFile)) {
			byte[] s = new byte[32];
			new SecureRandom().nextBytes(s);
			Files.write(secretFile, s);
		}
		secret = Files.readAllBytes(secretFile);
		List<Path> files;
		try (var list = Files.list(dir)) {
			files = list.filter(p -> p.toString().matches(".*\\.(xml|upf|zip|properties)$")).sorted().collect(Collectors.toList());
		}
		// zip5 unpacks into data2 (workshop data), zip7 into data3 (matrix and update files)
		packages.put(5, pack(5, files.stream().filter(p -> p.endsWith("WorkshopData.xml")).collect(Collectors.toList())));
		packages.put(7, pack(7, files.stream().filter(p -> !p.endsWith("WorkshopData.xml")).collect(Collectors.toList())));
		Path results = dir.resolve("results.jsonl");
		if (Files.exists(results)) {
			Files.readAllLines(results).forEach(l -> count(new JSONObject(l)));
		}
	}

	private Pkg pack(int id, List<Path> files) throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(data)) {
			for (Path p : files) {
				put(out, "data2/DTCOUpdate/" + p.getFileName(), Files.readAllBytes(p));
			}
		}
		byte[] hash = CryptoHelper.getSHA256Hash(data.toByteArray());
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			put(out, "update.xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update><hash>"
					+ Base64.getEncoder().encodeToString(hash) + "</hash></update>\n").getBytes(StandardCharsets.UTF_8));
			put(out, "data.zip", data.toByteArray());
		}
		String names = files.stream().map(p -> p.getFileName().toString()).collect(Collectors.joining(", "));
		String hex = Helper.convertByteArrayToString(hash);
		return new Pkg(id, "update_" + id + ".zip", zip.toByteArray(), hex, "Package " + id + " (" + hex.substring(0, 8) + "): " + names);
	}

	/** Fixed entry times, so the same files give the same package hash at every start. */
	private static void put(ZipOutputStream out, String name, byte[] bytes) throws IOException {
		ZipEntry e = new ZipEntry(name);
		e.setTime(946684800000L);
		out.putNextEntry(e);
		out.write(bytes);
	}

	void start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String request = "";
		int code = 200;
		String answer;
		String type = "application/json";
		byte[] bytes = null;
		try {
			if (path.startsWith("/download/")) {
				Pkg pkg = packages.values().stream().filter(p -> path.equals("/download/" + p.file())).findFirst().orElse(null);
				if (pkg == null) {
					code = 404;
					answer = "no such package";
				} else {
					bytes = pkg.zip();
					type = "application/zip";
					answer = bytes.length + " bytes";
				}
			} else {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				request = formField(body);
				String auth = ex.getRequestHeaders().getFirst("Authorization");
				if (auth == null || !auth.startsWith("Bearer ")) {
					code = 401;
					answer = new JSONObject().put("error", "no bearer token").toString();
				} else {
					Object a = dispatch(new JSONObject(request), baseUrl(ex));
					answer = a.toString();
					if (!(a instanceof JSONObject)) {
						type = "text/plain";
					}
				}
			}
		} catch (Exception e) {
			code = e instanceof RuntimeException ? 400 : 500;
			answer = new JSONObject().put("error", String.valueOf(e.getMessage())).toString();
		}
		if (bytes == null) {
			bytes = answer.getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
		System.out.printf("%s %s %s %s -> %d %s%n", LocalTime.now().truncatedTo(ChronoUnit.SECONDS), ex.getRequestMethod(), path,
				request, code, answer.replaceAll("(\"dtco_key\":\".{24})[^\"]*", "$1..."));
	}

	/** The program posts data= (or request=) and the URL-encoded JSON. */
	private static String formField(String body) {
		for (String field : body.split("&")) {
			String[] kv = field.split("=", 2);
			if (kv.length == 2 && (kv[0].equals("data") || kv[0].equals("request"))) {
				return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
			}
		}
		throw new IllegalArgumentException("no data= field in the request body");
	}

	private static String baseUrl(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		return "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
	}

	private Object dispatch(JSONObject req, String baseUrl) throws IOException {
		String user = req.getString("serial");
		switch (req.getString("function")) {
		case "check-update":
			return req.has("success") ? confirmDownload(user, req.getString("success")) : checkUpdate(req, baseUrl);
		case "check-dtco-update":
		case "check-dtco-upgrade":
			return req.has("success") ? recordResult(req) : transportKey(user, req);
		case "get-update-counter":
			return new JSONObject().put("update_counter", counters.getOrDefault(user, 0));
		default:
			throw new IllegalArgumentException("unknown function " + req.getString("function"));
		}
	}

	/** For each zipN_hash the request holds: status UA when it differs from the package's hash, desc and link. */
	private JSONObject checkUpdate(JSONObject req, String baseUrl) {
		JSONObject answer = new JSONObject();
		for (String key : req.keySet()) {
			Matcher m = HASH_KEY.matcher(key);
			if (!m.matches()) {
				continue;
			}
			Pkg pkg = packages.get(Integer.parseInt(m.group(1)));
			if (pkg == null) {
				throw new IllegalArgumentException("no package " + key);
			}
			String prefix = "zip" + pkg.id() + "_";
			answer.put(prefix + "status", pkg.hash().equalsIgnoreCase(req.optString(key)) ? UP_TO_DATE : UPDATE_AVAILABLE);
			answer.put(prefix + "desc", pkg.desc());
			answer.put(prefix + "link", baseUrl + "/download/" + pkg.file());
		}
		if (answer.isEmpty()) {
			throw new IllegalArgumentException("no zipN_hash in check-update");
		}
		return answer;
	}

	private JSONObject confirmDownload(String user, String success) {
		int n = "TRUE".equalsIgnoreCase(success) ? downloads.merge(user, 1, Integer::sum) : downloads.getOrDefault(user, 0);
		return new JSONObject().put("serial", user).put("success", success).put("downloads", n);
	}

	/** A key per DTCO serial: HMAC-SHA256 blocks of the server secret over the serial, as long as the DTCO's kind needs. */
	private JSONObject transportKey(String user, JSONObject req) {
		int serial = Integer.parseInt(req.get("dtco_serial").toString());
		String kind = dtcoKinds.get(serial);
		if (kind == null) {
			throw new IllegalArgumentException("unknown DTCO " + serial + " (start the backend with --dtco " + serial + "=r2|r3|r4)");
		}
		return new JSONObject().put("dtco_key", Base64.getEncoder().encodeToString(key(serial, KEY_LENGTHS.get(kind))))
				.put("update_counter", counters.getOrDefault(user, 0));
	}

	byte[] key(int serial, int length) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret, "HmacSHA256"));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int block = 0; out.size() < length; block++) {
				out.write(mac.doFinal((serial + ":" + block).getBytes(StandardCharsets.US_ASCII)));
			}
			return Arrays.copyOf(out.toByteArray(), length);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Stores the result (results.jsonl in the data folder) and counts a successful update for the user. */
	private synchronized String recordResult(JSONObject req) throws IOException {
		JSONObject result = new JSONObject().put("serial", req.getString("serial")).put("dtco_serial", req.get("dtco_serial").toString())
				.put("success", req.getString("success")).put("received", System.currentTimeMillis() / 1000);
		Files.writeString(dir.resolve("results.jsonl"), result + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		count(result);
		return RESULT_ACCEPTED;
	}

	private void count(JSONObject result) {
		if ("TRUE".equalsIgnoreCase(result.getString("success"))) {
			counters.merge(result.getString("serial"), 1, Integer::sum);
		}
	}

	private static String sha256(byte[] bytes) throws Exception {
		return Helper.convertByteArrayToString(CryptoHelper.getSHA256Hash(bytes)).toLowerCase();
	}

	/** What it serves and where: packages, matrix entries, certificate passwords, UPF hashes, known DTCOs. */
	private void printSummary(int port) throws Exception {
		System.out.println("Backend stand-in: workshopReportUrl http://127.0.0.1:" + port + "/json-interface, data folder " + dir.toAbsolutePath());
		for (Pkg p : packages.values()) {
			System.out.println("  zip" + p.id() + ": /download/" + p.file() + ", data.zip SHA-256 " + p.hash() + ", " + p.desc());
		}
		var factory = DocumentBuilderFactory.newInstance();
		NodeList entries = factory.newDocumentBuilder().parse(dir.resolve("UpdateMatrix.xml").toFile()).getElementsByTagName("entry");
		for (int i = 0; i < entries.getLength(); i++) {
			Element e = (Element) entries.item(i);
			System.out.println("  matrix: DTCO software version " + e.getAttribute("dtco_version") + " -> " + e.getAttribute("cert_file") + ", "
					+ e.getAttribute("update_file"));
		}
		NodeList fileEntries = factory.newDocumentBuilder().parse(dir.resolve("WorkshopData.xml").toFile()).getElementsByTagName("fileentry");
		for (int i = 0; i < fileEntries.getLength(); i++) {
			Element e = (Element) fileEntries.item(i);
			if (text(e, "key").endsWith("workshopPassword")) {
				String encrypted = new String(Base64.getDecoder().decode(text(e, "value")), StandardCharsets.UTF_8);
				System.out.println("  certificate " + text(e, "filename") + ": password " + CryptoHelper.decryptPassword(encrypted));
			}
		}
		List<Path> files;
		try (var list = Files.list(dir)) {
			files = list.sorted().collect(Collectors.toList());
		}
		for (Path p : files) {
			String name = p.getFileName().toString();
			if (name.endsWith(".upf")) {
				System.out.println("  UPF " + name + ": " + Files.size(p) + " bytes, SHA-256 " + sha256(Files.readAllBytes(p)));
			} else if (name.endsWith(".zip")) {
				try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(Files.readAllBytes(p)))) {
					for (ZipEntry e; (e = in.getNextEntry()) != null;) {
						byte[] b = in.readAllBytes();
						System.out.println("  UPF " + name + "/" + e.getName() + ": " + b.length + " bytes, SHA-256 " + sha256(b));
					}
				}
			}
		}
		for (Map.Entry<Integer, String> d : new TreeMap<>(dtcoKinds).entrySet()) {
			System.out.println("  DTCO " + d.getKey() + " (" + d.getValue() + "): transport key " + KEY_LENGTHS.get(d.getValue()) + " bytes, SHA-256 "
					+ sha256(key(d.getKey(), KEY_LENGTHS.get(d.getValue()))));
		}
		System.out.println("  update counters: " + counters);
	}

	private static String text(Element e, String tag) {
		return e.getElementsByTagName(tag).item(0).getTextContent().trim();
	}

	/** Backend PORT [--data DIR] [--dtco SERIAL=r2|r3|r4]... */
	public static void main(String[] args) throws Exception {
		if (args.length == 0 || !args[0].matches("\\d+")) {
			System.err.println("usage: Backend PORT [--data DIR] [--dtco SERIAL=r2|r3|r4]...");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		Path dir = Paths.get("backend-data");
		Map<Integer, String> dtcos = new HashMap<>();
		List<String> rest = new ArrayList<>(List.of(args).subList(1, args.length));
		for (int i = 0; i < rest.size(); i += 2) {
			if (i + 1 == rest.size()) {
				System.err.println("missing value after " + rest.get(i));
				System.exit(2);
			} else if (rest.get(i).equals("--data")) {
				dir = Paths.get(rest.get(i + 1));
			} else if (rest.get(i).equals("--dtco") && rest.get(i + 1).matches("\\d+=r[234]")) {
				String[] d = rest.get(i + 1).split("=");
				dtcos.put(Integer.parseInt(d[0]), d[1]);
			} else {
				System.err.println("bad argument: " + rest.get(i) + " " + rest.get(i + 1));
				System.exit(2);
			}
		}
		DemoData.createIfMissing(dir);
		Backend backend = new Backend(dir, dtcos);
		backend.start(port);
		backend.printSummary(port);
	}
}
