package de.obvovan.adansonia.dtcoupdater.branch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.obvovan.adansonia.dtcoupdate.updatefiles.transportkey.TransportKey;
import de.obvovan.adansonia.dtcoupdater.ShutdownHook;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests the cache's file round trip, the 24-hour expiry and the rejection of bad files. Each test
 * works on its own file in a temporary folder.
 */
public class TransportKeyCacheTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final byte[] key = { 1, 2, 3, 4 };
	private Path file;
	private int hooksBefore;

	@Before
	public void setUp() throws Exception {
		file = tmp.getRoot().toPath().resolve("transportKeyCache");
		// The ShutdownHook singleton keeps its callbacks across tests. The count taken here lets
		// dropOwnHooks remove only the hooks this test added, so stale hooks never run in later
		// tests.
		hooksBefore = hooks().size();
	}

	@After
	public void dropOwnHooks() throws Exception {
		hooks().subList(hooksBefore, hooks().size()).clear();
	}

	@Test
	public void savedByShutdownHookAndLoadedAtStart() throws Exception {
		// The test assumes the cache's save is the newest hook once the cache is constructed.
		new TransportKeyCache(file).addTransportKey(new TransportKey(4711, key));
		hooks().get(hooks().size() - 1).call(); // what Main.stop runs through ShutdownHook

		TransportKeyCache loaded = new TransportKeyCache(file);
		loaded.load();
		assertArrayEquals(key, loaded.getTransportKey(4711).get().getTransportKey());
		assertFalse(loaded.getTransportKey(4712).isPresent());
	}

	@Test
	public void entriesExpireAfter24Hours() throws Exception {
		try (DataOutputStream out = header()) {
			// Five seconds past 24 hours counts as expired and 23 hours is kept, so the cut-off
			// lies between the two.
			record(out, 1, Instant.now().minus(Duration.ofHours(24)).minusSeconds(5), 4);
			record(out, 2, Instant.now().minus(Duration.ofHours(23)), 4);
		}
		TransportKeyCache cache = new TransportKeyCache(file);
		cache.load();
		assertFalse(cache.getTransportKey(1).isPresent());
		assertTrue(cache.getTransportKey(2).isPresent());
	}

	@Test
	public void badFileIsRejectedAndCacheKept() throws Exception {
		TransportKeyCache cache = new TransportKeyCache(file);
		cache.addTransportKey(new TransportKey(3, key));
		// This is the layout header() writes, but with the magic XXXX. The bytes 0, 4 are
		// writeUTF's length prefix, and the trailing 1 is the version byte.
		Files.write(file, new byte[] { 0, 4, 'X', 'X', 'X', 'X', 1 });
		assertThrows(TransportKeyCache.TransportKeyCacheException.class, cache::load);
		try (DataOutputStream out = header()) {
			record(out, 5, Instant.now(), 2); // truncated key
		}
		assertThrows(TransportKeyCache.TransportKeyCacheException.class, cache::load);
		// A failed load adds nothing from the bad file and drops nothing the cache already held.
		assertFalse(cache.getTransportKey(5).isPresent());
		assertTrue(cache.getTransportKey(3).isPresent());
	}

	/**
	 * File header: the magic "ADAN" as writeUTF, with its two-byte length prefix, then version
	 * byte 1. The caller must close the returned stream.
	 */
	private DataOutputStream header() throws Exception {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file.toFile()));
		out.writeUTF("ADAN");
		out.writeByte(1);
		return out;
	}

	/**
	 * Record layout: serial int, epoch seconds long, declared key length int, then the key bytes.
	 * Passing written below key.length leaves a record shorter than it declares.
	 */
	private void record(DataOutputStream out, int serial, Instant time, int written) throws Exception {
		out.writeInt(serial);
		out.writeLong(time.getEpochSecond());
		out.writeInt(key.length);
		out.write(key, 0, written);
	}

	/**
	 * Reads ShutdownHook's private field "list" by reflection, so renaming that field breaks these
	 * tests.
	 */
	@SuppressWarnings("unchecked")
	private static List<Callable<Void>> hooks() throws Exception {
		Field list = ShutdownHook.class.getDeclaredField("list");
		list.setAccessible(true);
		return (List<Callable<Void>>) list.get(ShutdownHook.getInstance());
	}
}
