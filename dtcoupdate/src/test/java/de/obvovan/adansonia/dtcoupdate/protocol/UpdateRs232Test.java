package de.obvovan.adansonia.dtcoupdate.protocol;

import static de.obvovan.adansonia.dtcoupdate.updatefiles.certificate.TestCertificates.*;
import static org.junit.Assert.*;

import de.obvovan.adansonia.dtcoupdate.updatefiles.certificate.Certificate;
import de.obvovan.adansonia.dtcoupdate.updatefiles.certificate.CryptoHelper;
import de.obvovan.adansonia.dtcoupdate.updatefiles.transportkey.TransportKey;
import de.obvovan.adansonia.dtcoupdate.updatefiles.upf.UpfFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs updates against stubs/dtco_simulator.py, which links COM91/COM92 in the working directory. */
public class UpdateRs232Test {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Path log;

	@Test(timeout = 90000)
	public void r2AndR4DevicesReceiveTheirUpfFilesWhole() throws Exception {
		// The simulator writes everything it prints here, and awaitLog and assertReceived read
		// their evidence from this file.
		log = tmp.newFile("simulator.log").toPath();
		Process sim;
		try {
			// The script path is resolved from the working directory, and the simulator creates
			// the COM91 and COM92 links in that directory. Each device spec gives the port, the
			// generation, the serial, the versions and the file types expected.
			sim = new ProcessBuilder("python3", "../stubs/dtco_simulator.py", "--dir", ".",
					"--device", "COM91:r2:serial=11111111:version=0x0412",
					"--device", "COM92:r3:serial=22222222:version=0x1020:swum=0x0501:files=2,0")
					.redirectErrorStream(true).redirectOutput(log.toFile()).start();
		} catch (IOException e) {
			// Without python3 the test is skipped, not failed.
			Assume.assumeNoException("python3 missing", e);
			return;
		}
		try {
			// Waits up to 100 × 100 ms = 10 s for the second link. If it never appears, the test
			// goes on anyway and fails later when the port is opened.
			for (int i = 0; i < 100 && !Files.exists(Paths.get("COM92")); i++) {
				Thread.sleep(100);
			}
			KeyPair rsa = rsaKeyPair();
			// Six zero header bytes mark an R2 BASE file (see writeUpf).
			Path r2Base = upf("r2base.upf", new byte[6], 1000, rsa);
			// The R2 device gets a 128-byte transport key and no SWUM file.
			update(91, 11111111, rsa, 128, null, r2Base);
			KeyPair ec = ecKeyPair();
			// The R3 device gets a SWUM file and a BASE file, each with its own header bytes and a
			// 384-byte transport key.
			Path r4Swum = upf("r4swum.upf", new byte[] {2, 2, 1, 1, 1, 1}, 5000, ec);
			Path r4Base = upf("r4base.upf", new byte[] {1, 1, 1, 1, 1, 1}, 9000, ec);
			update(92, 22222222, ec, 384, r4Swum, r4Base);

			// Both devices must have finished before the received files are checked. Each awaitLog
			// polls for up to 5 s.
			awaitLog("[COM92] communication stopped: update complete");
			awaitLog("[COM91] ACR: signed z checks with the certificate's public key: ok");
			// In the simulator's log, file type 0 is BASE and 2 is SWUM.
			assertReceived(91, 0, r2Base);
			assertReceived(92, 2, r4Swum);
			assertReceived(92, 0, r4Base);
		} finally {
			// If the simulator has not exited 5 s after destroy, it is killed forcibly. The links
			// are then removed so that a later run starts without stale ones.
			sim.destroy();
			if (!sim.waitFor(5, TimeUnit.SECONDS)) {
				sim.destroyForcibly();
			}
			Files.deleteIfExists(Paths.get("COM91"));
			Files.deleteIfExists(Paths.get("COM92"));
		}
	}

	@Test(timeout = 30000)
	public void frameWithPayloadOver127BytesIsReadWhole() throws Exception {
		// a pty linked as COM93 that answers the first byte it gets with a 200-byte frame
		String device = "import os, time, tty\n"
				+ "m, s = os.openpty(); tty.setraw(s); os.symlink(os.ttyname(s), 'COM93')\n"
				+ "os.read(m, 1); f = bytes([0x1F, 1, 0, 200]) + bytes(range(200))\n"
				+ "os.write(m, f + bytes([sum(f) & 255])); time.sleep(30)\n";
		Process sim;
		try {
			sim = new ProcessBuilder("python3", "-c", device).start();
		} catch (IOException e) {
			Assume.assumeNoException("python3 missing", e);
			return;
		}
		UpdateRs232 update = new UpdateRs232(93, null);
		try {
			for (int i = 0; i < 100 && !Files.exists(Paths.get("COM93")); i++) {
				Thread.sleep(100);
			}
			update.open();
			// Any single byte makes the fake device send its frame.
			update.sendBytesInternal(new byte[] {0});
			byte[] frame = update.receiveInternal();
			// 4 header bytes + 200 payload bytes + 1 checksum byte = 205. The length byte 200 is
			// above 127, so it passes only if it is read as unsigned.
			assertEquals(4 + 200 + 1, frame.length);
			// The last payload byte is 199, from range(200).
			assertEquals((byte) 199, frame[4 + 199]);
		} finally {
			update.close();
			sim.destroy();
			Files.deleteIfExists(Paths.get("COM93"));
		}
	}

	/** As BranchUpdateService: files are set once the device has told its serial. */
	private void update(int port, int serial, KeyPair kp, int keyLength, Path swum, Path base) throws Exception {
		Certificate cert = Certificate.create(encrypt(plainCertificate(kp, kp), "Abc123"));
		UpdateRs232 update = new UpdateRs232(port, null);
		update.open();
		try {
			// The files are handed over only once, on the first frame after the serial is known,
			// and before the device asks for them.
			boolean injected = false;
			while (update.receiveMessage(false)) {
				if (!injected && update.getTachoSerial() != null) {
					assertEquals(serial, update.getTachoSerial().intValue());
					update.setCertificate(cert);
					update.setPassword("Abc123");
					if (swum != null) {
						update.setSwumUpfFile(new UpfFile(swum));
					}
					update.setBaseUpfFile(new UpfFile(base));
					update.setTransportKey(new TransportKey(serial, new byte[keyLength]));
					injected = true;
				}
			}
		} finally {
			update.close();
		}
		// The status is checked after close and must still show a completed download.
		assertEquals(UpdateStatus.SWDOWNLOADSUCCESS, update.getUpdateStatus());
	}

	private Path upf(String name, byte[] padding, int size, KeyPair kp) throws Exception {
		byte[] payload = new byte[size];
		for (int i = 0; i < size; i++) {
			// The bytes vary with position, so a shifted or dropped block changes the hash. For
			// example, i = 256 gives 7937, which is stored as byte 1.
			payload[i] = (byte) (i * 31 + i / 256);
		}
		return writeUpf(tmp.getRoot().toPath().resolve(name), padding, payload, kp);
	}

	private void assertReceived(int port, int type, Path file) throws Exception {
		byte[] bytes = Files.readAllBytes(file);
		// The byte count covers the whole UPF file, header and signature included. The hash line
		// is the SHA-256 of those bytes in lowercase hex.
		awaitLog(String.format("[COM%d] UPF download stopped (file type %d): received %d bytes", port, type, bytes.length));
		awaitLog(HexFormat.of().formatHex(CryptoHelper.getSHA256Hash(bytes)));
	}

	private void awaitLog(String text) throws Exception {
		// Polls for up to 50 × 100 ms = 5 s. On failure, the assertion message is the whole log.
		for (int i = 0; i < 50 && !Files.readString(log).contains(text); i++) {
			Thread.sleep(100);
		}
		assertTrue(Files.readString(log), Files.readString(log).contains(text));
	}
}
