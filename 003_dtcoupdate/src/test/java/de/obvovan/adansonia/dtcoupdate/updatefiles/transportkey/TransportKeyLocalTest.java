package de.obvovan.adansonia.dtcoupdate.updatefiles.transportkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransportKeyLocalTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writtenKeyIsReadBackForItsSerial() throws Exception {
		Path path = tmp.getRoot().toPath().resolve("transport.key");
		byte[] key = new byte[256];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) (i * 7);
		}
		TransportKeyLocal local = new TransportKeyLocal(path);
		local.writeTransportKeyToFile(key, 12345678);

		assertArrayEquals(key, local.getTransportKeyFromFile(12345678).get().getTransportKey());
		assertFalse(local.getTransportKeyFromFile(12345679).isPresent());
	}
}
