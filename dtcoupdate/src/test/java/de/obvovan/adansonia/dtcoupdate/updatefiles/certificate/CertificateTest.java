package de.obvovan.adansonia.dtcoupdate.updatefiles.certificate;

import static de.obvovan.adansonia.dtcoupdate.updatefiles.certificate.TestCertificates.*;
import static org.junit.Assert.*;

import de.obvovan.adansonia.dtcoupdate.UpdateError;
import de.obvovan.adansonia.dtcoupdate.updatefiles.upf.UpfFile;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.Signature;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertificateTest {

	/**
	 * A 16-byte z.
	 */
	private static final byte[] Z = "0123456789abcdef".getBytes();
	private static final byte[] R3_SWUM = {2, 2, 1, 1, 1, 1};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void r2OpensWithStoredPasswordSignsZAndChecksUpf() throws Exception {
		KeyPair md = rsaKeyPair();
		KeyPair sd = rsaKeyPair();
		// The password goes through the stored form and is decrypted again before use.
		String stored = CryptoHelper.encryptPassword("Abc123");
		Certificate cert = Certificate.create(encrypt(plainCertificate(md, sd), "Abc123"));
		Path upf = writeUpf(tmp.newFile("base.upf").toPath(), new byte[6], new byte[300], sd);

		assertTrue(cert instanceof CertificateR2);
		assertTrue(cert.validateUpfFile(new UpfFile(upf)));
		assertTrue(cert.getCertificateData(Z, CryptoHelper.decryptPassword(stored), upf).length > 0);
		// The R2 signature of z comes in two 128-byte halves, which are joined into one 256-byte
		// RSA block.
		byte[] zSigned = Arrays.copyOf(cert.getZSigned1(), 256);
		System.arraycopy(cert.getZSigned2(), 0, zSigned, 128, 128);
		byte[][] mdPub = publicParts(md);
		// Raw RSA with the md public exponent and modulus gives back z at the start of the block.
		assertArrayEquals(Z, Arrays.copyOf(CryptoHelper.getHashValue(zSigned, mdPub[1], mdPub[0]), Z.length));
	}

	@Test
	public void r3OpensSignsZAndRejectsAlteredUpf() throws Exception {
		KeyPair md = ecKeyPair();
		KeyPair sd = ecKeyPair();
		Certificate cert = Certificate.create(encrypt(plainCertificate(md, sd), "Secret1"));
		Path upf = writeUpf(tmp.newFile("swum.upf").toPath(), R3_SWUM, new byte[300], sd);

		assertTrue(cert instanceof CertificateR3);
		assertTrue(cert.validateUpfFile(new UpfFile(upf)));
		assertTrue(cert.getCertificateData(Z, "Secret1", upf).length > 0);
		// The R3 signature of z is raw r||s, so it is checked with PLAIN-ECDSA and not the DER
		// form.
		Signature verifier = Signature.getInstance("SHA256withPLAIN-ECDSA", "BC");
		verifier.initVerify(md.getPublic());
		verifier.update(Z);
		assertTrue(verifier.verify(cert.getZSigned1()));

		byte[] bytes = Files.readAllBytes(upf);
		// Offset 100 lies inside the payload (bytes 12 to 311). One flipped bit must give empty
		// data and INVALID_SIG.
		bytes[100] ^= 1;
		Files.write(upf, bytes);
		assertEquals(0, cert.getCertificateData(Z, "Secret1", upf).length);
		assertEquals(UpdateError.INVALID_SIG, cert.getErrorStatus());
	}

	/** About one raw signature in 256 has r or s whose shortest DER form drops a leading zero byte. */
	@Test(timeout = 60000)
	public void r3AcceptsSignatureWhoseROrSStartsWithZero() throws Exception {
		KeyPair kp = ecKeyPair();
		Certificate cert = Certificate.create(encrypt(plainCertificate(kp, kp), "Secret1"));
		Path upf = tmp.newFile("swum.upf").toPath();
		byte[] payload = new byte[20];
		byte[] bytes;
		do {
			// With a 20-byte payload, r starts at offset 34 and s at offset 66. The loop repeats
			// until one of them starts with 0x00 followed by a byte below 0x80. The timeout bounds
			// this random search.
			bytes = Files.readAllBytes(writeUpf(upf, R3_SWUM, payload, kp));
		} while (!(bytes[34] == 0 && bytes[35] >= 0) && !(bytes[66] == 0 && bytes[67] >= 0));
		assertTrue(cert.getCertificateData(Z, "Secret1", upf).length > 0);
	}

	@Test
	public void certificateDataCarriesNumberMdKeySignatureAndVersion() throws Exception {
		assertCertificateData(rsaKeyPair(), new byte[6]);
		assertCertificateData(ecKeyPair(), R3_SWUM);
	}

	/** Fields with 2-byte (R2) or 1-byte (R3) lengths, then the 1-byte signature version length. */
	private void assertCertificateData(KeyPair kp, byte[] padding) throws Exception {
		// Six zero header bytes mean R2, so the certificate data uses 2-byte lengths.
		boolean r2 = padding[0] == 0;
		Certificate cert = Certificate.create(encrypt(plainCertificate(kp, kp), "Secret1"));
		Path upf = writeUpf(tmp.newFile().toPath(), padding, new byte[10], kp);
		ByteBuffer bb = ByteBuffer.wrap(cert.getCertificateData(Z, "Secret1", upf)).order(ByteOrder.LITTLE_ENDIAN);
		byte[][] md = publicParts(kp);
		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		signed.write("TESTCERT".getBytes());
		assertArrayEquals("TESTCERT".getBytes(), field(bb, r2));
		for (byte[] part : md) {
			signed.write(part);
			assertArrayEquals(part, field(bb, r2));
		}
		byte[] signature = field(bb, r2);
		if (r2) {
			assertArrayEquals(sign(signed.toByteArray(), kp), signature);
		} else {
			Signature verifier = Signature.getInstance("SHA256withPLAIN-ECDSA", "BC");
			verifier.initVerify(kp.getPublic());
			verifier.update(signed.toByteArray());
			assertTrue(verifier.verify(signature));
		}
		// The signature version always has a 1-byte length and the value 1, 0, copied from the
		// plain certificate.
		assertArrayEquals(new byte[] {1, 0}, field(bb, false));
		// Nothing may follow the version.
		assertFalse(bb.hasRemaining());
	}

	private static byte[] field(ByteBuffer bb, boolean twoByteLength) {
		// A 1-byte length is read as a signed byte, so this works only up to 127. The R3 fields
		// here are at most 64 bytes.
		byte[] value = new byte[twoByteLength ? bb.getShort() : bb.get()];
		bb.get(value);
		return value;
	}

	@Test
	public void wrongPasswordCountsATry() throws Exception {
		KeyPair kp = ecKeyPair();
		Certificate cert = Certificate.create(encrypt(plainCertificate(kp, kp), "Secret1"));
		Path upf = writeUpf(tmp.newFile("swum.upf").toPath(), R3_SWUM, new byte[10], kp);

		// The limit is not reached after one or two wrong passwords, only after the third.
		for (int i = 0; i < 3; i++) {
			assertFalse(cert.isPasswordTryLimitReached());
			assertEquals(0, cert.getCertificateData(Z, "Secret2", upf).length);
		}
		assertTrue(cert.isPasswordTryLimitReached());
	}

	@Test
	public void reencryptSetsNewPassword() throws Exception {
		KeyPair kp = ecKeyPair();
		Path file = Files.write(tmp.newFile("cert.bin").toPath(), encrypt(plainCertificate(kp, kp), "Secret1"));
		Certificate cert = Certificate.create(file);

		assertFalse(cert.isPasswordChanged());
		// reencrypt writes back to the same file, so reloading shows the new state. Afterwards
		// only the new password authenticates.
		cert.reencrypt("Secret1", "Newpass9", "Newpass9");
		Certificate reloaded = Certificate.create(file);
		assertTrue(reloaded.isPasswordChanged());
		assertTrue(reloaded.validateDecryptedData(reloaded.doAuthentication("Newpass9")));
		assertFalse(reloaded.validateDecryptedData(reloaded.doAuthentication("Secret1")));
	}
}
