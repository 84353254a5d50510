package de.obvovan.adansonia.dtcoupdate.protocol;

import static de.obvovan.adansonia.dtcoupdate.updatefiles.certificate.TestCertificates.*;
import static org.junit.Assert.*;

import de.obvovan.adansonia.dtcoupdate.updatefiles.UpdateFiles;
import de.obvovan.adansonia.dtcoupdate.updatefiles.UpdateFilesException;
import de.obvovan.adansonia.dtcoupdate.updatefiles.certificate.Certificate;
import de.obvovan.adansonia.dtcoupdate.updatefiles.transportkey.TransportKey;
import de.obvovan.adansonia.dtcoupdate.updatefiles.upf.UpfFile;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateTest {

	// serial 0x01020304, DTCO version 0x0412, SWUM 0x0201 (R2)
	private static final int[] START_R2 = {1, 1, 0, 8, 4, 3, 2, 1, 0x12, 4, 1, 2};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void wrongHeaderBytesAndUnsupportedCommandsAreRefused() throws Exception {
		Fake u = new Fake(null);
		// header byte 1, byte 2, length; then a DTCO 1.x command and an unknown one
		refused(u, 0xE4, 1, 2, 0, 8);
		refused(u, 0xE3, 1, 1, 1, 8);
		refused(u, 0xE2, 1, 1, 0, 7);
		// None of the refused frames sets the serial.
		assertNull(u.getTachoSerial());
		// An accepted request is answered with its own code plus one, here 0x01 → 0x02. The same
		// holds below: 0x17 → 0x18, 27 → 0x1C, 31 → 0x20, 35 → 0x24.
		assertEquals(0x02, u.answer(START_R2));
		assertEquals(0x01020304, u.getTachoSerial().intValue());
		refused(u, 0xE1, 13, 1, 0, 0);
		u.in.add(new byte[] {0x42, 1, 0, 0});
		// An unknown command makes receiveMessage return false, which ends the caller's loop.
		assertFalse(u.receiveMessage(false));
	}

	@Test
	public void dataRequestsAreServedOnlyDuringADownloadAndKeyOnlyOnceSet() throws Exception {
		// The first 6 header bytes stay zero, and every later byte holds its own index, so each
		// block can be located.
		byte[] file = new byte[300];
		for (int i = 6; i < file.length; i++) {
			file[i] = (byte) i;
		}
		Fake u = new Fake(null);
		u.setBaseUpfFile(new UpfFile(Files.write(tmp.newFile("base.upf").toPath(), file)));
		u.answer(START_R2);

		// A key request is refused with 0xF0 until a transport key has been set.
		assertEquals(0xF0, u.answer(0x17, 1, 0, 5));
		u.setTransportKey(new TransportKey(0x01020304, new byte[128]));
		assertEquals(0x18, u.answer(0x17, 1, 0, 5));

		// no download yet; file larger than the device's maximum; wrong action byte; after stop
		refused(u, 0xE5, 31, 1, 1, 1, 200);
		refused(u, 0xE7, 27, 1, 0, 4, 299 & 0xFF, 299 >> 8);
		// The size in the answer is the whole file, 300 bytes.
		assertEquals(0x1C, u.answer(27, 1, 0, 4, 0, 0, 1));
		assertEquals(300, u.size());
		// Byte 4 of a data answer is the block counter, starting at 1. The payload follows from
		// byte 5, here file[0..199].
		assertEquals(0x20, u.answer(31, 1, 1, 1, 200));
		assertEquals(1, u.out[4]);
		assertArrayEquals(Arrays.copyOf(file, 200), Arrays.copyOfRange(u.out, 5, 205));
		// The second block continues at offset 200 and carries counter 2.
		assertEquals(0x20, u.answer(31, 1, 1, 1, 100));
		assertEquals(2, u.out[4]);
		assertArrayEquals(Arrays.copyOfRange(file, 200, 300), Arrays.copyOfRange(u.out, 5, 105));
		refused(u, 0xE5, 31, 1, 4, 1, 100);
		// After the stop command (35), further data requests are refused again.
		assertEquals(0x24, u.answer(35, 1, 0, 0));
		refused(u, 0xE5, 31, 1, 1, 1, 100);
	}

	@Test
	public void updateFilesHandCertificatePasswordUpfsAndKeyToUpdate() throws Exception {
		KeyPair kp = ecKeyPair();
		Certificate cert = Certificate.create(encrypt(plainCertificate(kp, kp), "Secret1"));
		// A wrong password is rejected when UpdateFiles is constructed.
		assertThrows(UpdateFilesException.class, () -> new UpdateFiles(cert, "Secret2", null));
		Path zip = tmp.newFile("upf.zip").toPath();
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			putUpf(out, "SWUM.UPF", new byte[] {2, 2, 1, 1, 1, 1}, 50, kp);
			putUpf(out, "dir/base.upf", new byte[] {1, 1, 1, 1, 1, 1}, 70, kp);
		}
		UpdateFiles files = new UpdateFiles(cert, "Secret1", new TransportKey(0x01020304, new byte[384]));
		files.addUpfFile(zip);

		Fake u = new Fake(files);
		// Same layout as START_R2, with DTCO version 0x1020 (little-endian 0x20, 0x10) and SWUM
		// 0x0501.
		u.answer(1, 1, 0, 8, 4, 3, 2, 1, 0x20, 0x10, 1, 5);
		// The 16-byte request is answered with 64 bytes of certificate data after the 4-byte
		// header.
		assertEquals(0x06, u.answer(5, 1, 0, 16));
		assertEquals(64, u.out.length - 4);
		assertEquals(0x33, u.answer(50, 1, 0, 4));
		// File type 2 selects the SWUM file: 50 payload + 14 header + 64 signature = 128 bytes.
		assertEquals(0x1C, u.answer(27, 1, 0, 5, 0, 0, 1, 0, 2));
		assertEquals(50 + 78, u.size());
		// File type 0 selects the BASE file: 70 + 78 = 148 bytes.
		assertEquals(0x1C, u.answer(27, 1, 0, 5, 0, 0, 1, 0, 0));
		assertEquals(70 + 78, u.size());

		// with no mediator to fetch it again, a device reset keeps the key from the update files
		Fake bare = new Fake(files, null);
		bare.answer(1, 1, 0, 8, 4, 3, 2, 1, 0x20, 0x10, 1, 5);
		// The 0xAA frame is accepted (receiveMessage returns true). The following key request is
		// still served from the update files' key.
		bare.in.add(new byte[] {(byte) 0xAA, 1, 0, 0});
		assertTrue(bare.receiveMessage(false));
		assertEquals(0x33, bare.answer(50, 1, 0, 4));
	}

	private void putUpf(ZipOutputStream zip, String name, byte[] padding, int size, KeyPair kp) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(Files.readAllBytes(writeUpf(tmp.newFile().toPath(), padding, new byte[size], kp)));
		zip.closeEntry();
	}

	private static void refused(Fake u, int code, int... frame) {
		assertThrows(UpdateException.class, () -> u.answer(frame));
		assertEquals(code, u.out[0] & 0xFF);
	}

	/** Device frames from a queue, answers kept; a mediator without a transport key, or none. */
	private static class Fake extends Update {
		final Deque<byte[]> in = new ArrayDeque<>();
		byte[] out;

		Fake(UpdateFiles files) {
			// Every mediator call returns null, so no transport key comes from the mediator.
			this(files, (UpdateMediator) Proxy.newProxyInstance(UpdateMediator.class.getClassLoader(),
					new Class<?>[] {UpdateMediator.class}, (p, m, a) -> null));
		}

		Fake(UpdateFiles files, UpdateMediator mediator) {
			super(files, mediator);
		}

		/** Sends a frame, its payload zero-filled up to the length in byte 3; returns the answer's code. */
		int answer(int... frame) throws UpdateException {
			// Pads to the length in byte 3. For example, answer(0x17, 1, 0, 5) builds 9 bytes with
			// a zero-filled 5-byte payload.
			byte[] b = new byte[Math.max(frame.length, 4 + frame[3])];
			for (int i = 0; i < frame.length; i++) {
				b[i] = (byte) frame[i];
			}
			in.add(b);
			// out is cleared first, so a request that draws no answer fails with
			// NullPointerException instead of returning the previous code.
			out = null;
			receiveMessage(false);
			return out[0] & 0xFF;
		}

		int size() {
			// Reads the little-endian int at offset 4, right after the 4 header bytes.
			return ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
		}

		@Override
		public void open() {
		}

		@Override
		public void abort() {
		}

		@Override
		protected void resetBaudrate() {
		}

		@Override
		protected void sendBytesInternal(byte[] array) {
			out = array;
		}

		@Override
		protected byte[] receiveInternal() {
			// Returns null once the queue is empty.
			return in.poll();
		}
	}
}
