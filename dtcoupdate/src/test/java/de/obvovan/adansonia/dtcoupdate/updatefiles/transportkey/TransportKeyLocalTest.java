package de.obvovan.adansonia.dtcoupdate.updatefiles.transportkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransportKeyLocalTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writtenKeyIsReadBackForItsSerial() throws Exception {
		// The file does not exist yet, so the write has to create it.
		Path path = tmp.getRoot().toPath().resolve("transport.key");
		byte[] key = new byte[256];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) (i * 7);
		}
		TransportKeyLocal local = new TransportKeyLocal(path);
		local.writeTransportKeyToFile(key, 12345678);

		assertArrayEquals(key, local.getTransportKeyFromFile(12345678).get().getTransportKey());
		// The neighbouring serial must not match.
		assertFalse(local.getTransportKeyFromFile(12345679).isPresent());
	}

	@Test
	public void searchFindsEachSerialAmongSortedRecords() throws Exception {
		int[] serials = {1000, 2000, 3000, 4000, 5000, 6000, 7000};
		// A 12-byte header with the record count at offset 6 and the record length 22 at offset
		// 10. Each record holds a 4-byte serial, 2 bytes and a 16-byte key: 12 + 7 × 22 = 166
		// bytes.
		ByteBuffer file = ByteBuffer.allocate(12 + serials.length * 22).order(ByteOrder.LITTLE_ENDIAN);
		file.putInt(6, serials.length).putShort(10, (short) 22).position(12);
		for (int serial : serials) {
			// The last key byte is set to serial / 1000, so each hit shows which record it came
			// from.
			file.putInt(serial).putShort((short) 0).put(new byte[16]).put(file.position() - 1, (byte) (serial / 1000));
		}
		TransportKeyLocal local = new TransportKeyLocal(Files.write(tmp.newFile().toPath(), file.array()));

		for (int serial : serials) {
			assertEquals(serial / 1000, local.getTransportKeyFromFile(serial).get().getTransportKey()[15]);
		}
		// Covers below the first serial, between two serials, just below the last and above it.
		for (int unknown : new int[] {999, 2500, 6999, 7001}) {
			assertFalse(local.getTransportKeyFromFile(unknown).isPresent());
		}
	}
}
