/*
 * Caches transport keys by serial in memory and persists them to a binary file. load reads the
 * file and then drops entries aged 24 hours or more, addTransportKey stamps each key with the
 * current time, and getTransportKey returns a key only while it is younger than 24 hours. The
 * constructor hands save to ShutdownHook so the map can be written back to the same path. Every
 * method touching the map is synchronized on the instance, and load swaps in freshly built maps
 * rather than editing the old one.
 */
package de.obvovan.adansonia.dtcoupdater.branch;

import de.obvovan.adansonia.dtcoupdate.updatefiles.transportkey.TransportKey;
import de.obvovan.adansonia.dtcoupdater.ShutdownHook;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Optional;

public class TransportKeyCache {
	/**
	 * Written with writeUTF at the start of the file and compared on load; together with VERSION
	 * it rejects files in another layout.
	 */
	private static final String MAGIC_MARKER = "ADAN";
	private static final Byte VERSION = 0x01;
	private static final Duration d24Hours = Duration.ofHours(24);
	
	private Path filepath;
	/**
	 * Keyed by serial, so a second key with the same serial replaces the first.
	 */
	private HashMap<Integer, TransportKeyCached> cache = new HashMap<>();
	
	public TransportKeyCache(Path filepath) {
		this.filepath = filepath;
		
		ShutdownHook.getInstance().add(() -> { save(); return null; });
	}
	
	/**
	 * Expiry runs after reading so stale entries from the file never reach getTransportKey; a
	 * missing file leaves the current map unchanged.
	 */
	public void load() throws TransportKeyCacheException {
		loadInternal();
		cleanUp();
	}
	
	private synchronized void cleanUp() {
		HashMap<Integer, TransportKeyCached> newCache = new HashMap<>();
		for(TransportKeyCached tpk : cache.values()) {
			if(isCachedTransportKeyOk(tpk)) {
				newCache.put(tpk.transportKey.getSerial(), tpk);
			}
		}
		cache = newCache;
	}
	
	/**
	 * Strict comparison: a key stamped 10:00:00 is valid at 09:59:59 the next day, but at 10:00:00
	 * the duration equals 24 hours and it counts as expired.
	 */
	private Boolean isCachedTransportKeyOk(TransportKeyCached transportKeyCached) {
		Duration d = Duration.between(transportKeyCached.timestamp, Instant.now());
		return (d.compareTo(d24Hours) < 0) ? true : false;
	}
	
	private synchronized void loadInternal() throws TransportKeyCacheException {
		File cacheFile = filepath.toFile();
		if(cacheFile.exists() == false) { return; }
		
		HashMap<Integer, TransportKeyCached> tmpCache = new HashMap<>();
		try(FileInputStream fileInput = new FileInputStream(filepath.toFile());
			DataInputStream input = new DataInputStream(fileInput)) {
			String magicMarker = input.readUTF();
			Byte versionNumber = input.readByte();
			if(magicMarker.equals(MAGIC_MARKER) == false) {
				throw new TransportKeyCacheException("Bad magic marker");
			}
			if(versionNumber.equals(VERSION) == false) {
				throw new TransportKeyCacheException("Bad version");
			}
			// Records repeat until no bytes remain: int serial, long epoch seconds, int length,
			// then that many key bytes. A truncated record makes readInt or readFully throw, which
			// is wrapped below.
			while(input.available() > 0) {
				Integer serial = input.readInt();
				Instant timestamp = Instant.ofEpochSecond(input.readLong());
				Integer transportKeyLength = input.readInt();
				byte[] transportKeyBytes = new byte[transportKeyLength];
				input.readFully(transportKeyBytes);
				TransportKey transportKey = new TransportKey(serial, transportKeyBytes);
				TransportKeyCached transportKeyCached = new TransportKeyCached(transportKey, timestamp);
				tmpCache.put(serial, transportKeyCached);
			}
		} catch(Exception e) {
			throw new TransportKeyCacheException("Failed to load from file", e);
		}
		// Assigned only after the whole file parsed, so a failed load keeps the previous map
		// intact.
		cache = tmpCache;
	}
	
	private synchronized void save() throws TransportKeyCacheException {
		// FileOutputStream truncates an existing file, so afterwards it holds exactly the entries
		// in the map at this moment.
		try(FileOutputStream fileOutput = new FileOutputStream(filepath.toFile());
			DataOutputStream output = new DataOutputStream(fileOutput);) {
			output.writeUTF(MAGIC_MARKER);
			output.writeByte(VERSION);
			for(TransportKeyCached tpk : cache.values()) {
				output.writeInt(tpk.transportKey.getSerial());
				// Only whole seconds are stored, so a reloaded timestamp can be up to a second
				// earlier than the in-memory one.
				output.writeLong(tpk.timestamp.getEpochSecond());
				output.writeInt(tpk.transportKey.getTransportKey().length);
				output.write(tpk.transportKey.getTransportKey());
			}
		} catch(Exception e) {
			throw new TransportKeyCacheException("Failed to save to file", e);
		}
	}
	
	public synchronized void addTransportKey(TransportKey transportKey) {
		// Re-adding a serial resets its 24-hour window.
		cache.put(transportKey.getSerial(), new TransportKeyCached(transportKey, Instant.now()));
	}
	
	public synchronized Optional<TransportKey> getTransportKey(Integer serial) {
		TransportKeyCached k = cache.get(serial);
		if(k == null) {
			return Optional.empty();
		}
		if(isCachedTransportKeyOk(k) == false) {
			// Expired entries are evicted lazily here, on lookup.
			cache.remove(serial);
			return Optional.empty();			
		}
		return Optional.of(k.transportKey);
	}
	
	private class TransportKeyCached {
		private final TransportKey transportKey;
		private final Instant timestamp;
		private TransportKeyCached(TransportKey transportKey, Instant timestamp) {
			this.transportKey = transportKey;
			this.timestamp = timestamp;
		}
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TransportKeyCache:"); builder.append("\n");
		builder.append(filepath); builder.append("\n");
		builder.append("TransportKeys:"); builder.append("\n");
		// Lists serial and timestamp only; key bytes are not printed.
		for(TransportKeyCached tpk : cache.values()) {
			builder.append(tpk.transportKey.getSerial());
			builder.append("\n");
			builder.append(tpk.timestamp);
			builder.append("\n");
			builder.append("---");
			builder.append("\n");
		}
		return builder.toString();
	}
	
	public static class TransportKeyCacheException extends Exception {
		private static final long serialVersionUID = -698598620596529292L;

		public TransportKeyCacheException(String message, Throwable cause) { super(message, cause); }
		public TransportKeyCacheException(String message) {super(message); }
	}
}
