package de.obvovan.adansonia.dtcoupdate.updatefiles.certificate;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Builds plain certificates (R2: RSA-2048 keys, R3: brainpoolP256r1 keys), encrypts them and writes
 * signed UPF files, the way the parsers in this package read them.
 */
public final class TestCertificates {

	static {
		// Registered once when the class loads. The "BC" lookups, brainpoolP256r1 and
		// SHA256withPLAIN-ECDSA below need it.
		Security.addProvider(new BouncyCastleProvider());
	}

	private TestCertificates() {
	}

	public static KeyPair rsaKeyPair() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		return gen.generateKeyPair();
	}

	public static KeyPair ecKeyPair() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("EC", "BC");
		gen.initialize(new ECGenParameterSpec("brainpoolP256r1"));
		return gen.generateKeyPair();
	}

	/** md signs the device's z, sd signs the UPF files (and here the certificate). */
	public static byte[] plainCertificate(KeyPair md, KeyPair sd) throws Exception {
		// Length fields are 2 bytes for R2 (w = 2) and 1 byte for R3 (w = 1).
		boolean r2 = md.getPrivate() instanceof RSAPrivateKey;
		int w = r2 ? 2 : 1;
		byte[][] mdPub = publicParts(md);
		byte[] certNumber = "TESTCERT".getBytes("US-ASCII");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The certificate number always has a 1-byte length, whatever w is.
		body.write(new byte[] {0x5f, 0x20, (byte) certNumber.length});
		body.write(certNumber);
		key(body, w, mdPub);
		// sd signs the certificate number followed by the md public parts.
		field(body, 0x5f, 0x37, w, sign(concat(certNumber, mdPub[0], mdPub[1]), sd));
		// The md private part is padded or cut to 256 bytes (RSA exponent) or 32 bytes (EC
		// scalar).
		field(body, 0x5f, 0x48, w, r2 ? fixed(((RSAPrivateKey) md.getPrivate()).getPrivateExponent(), 256)
				: fixed(((ECPrivateKey) md.getPrivate()).getS(), 32));
		key(body, w, publicParts(sd));
		body.write(new byte[] {0, 2, 1, 0}); // skipped byte, signature version length and value
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The second byte, 0x30 for R2 and 0x31 for R3, is what encrypt reads to choose the
		// certificate type.
		out.write(new byte[] {0x5f, (byte) (r2 ? 0x30 : 0x31), 1, 1, 0x7f, 0x21});
		// 1 + w bytes that the parser does not read.
		out.write(new byte[1 + w]);
		body.writeTo(out);
		// The SHA-256 covers everything before it, including these two trailer bytes.
		out.write(new byte[] {0x48, 32});
		out.write(CryptoHelper.getSHA256Hash(out.toByteArray()));
		return out.toByteArray();
	}

	public static byte[] encrypt(byte[] plain, String password) throws Exception {
		CertificateType type = plain[1] == 0x30 ? CertificateType.DTCO_R2 : CertificateType.DTCO_R3;
		// Passwords of 6 or 7 characters are padded with '0' to 8 characters, so "Abc123" becomes
		// "Abc12300". Other lengths stay as they are.
		String pw = password.length() == 6 ? password + "00" : password.length() == 7 ? password + "0" : password;
		return CryptoHelper.encryptCertificate(CryptoHelper.genKeyWithPassword(pw, type), plain, type);
	}

	/** padding: the 6 header bytes, e.g. R2 BASE 00*6, R3 BASE 01*6, R3 SWUM 02 02 01 01 01 01. */
	public static Path writeUpf(Path file, byte[] padding, byte[] payload, KeyPair sd) throws Exception {
		// 256 bytes for an RSA-2048 signature, 64 bytes for the EC r||s.
		int sigLength = sd.getPrivate() instanceof RSAPrivateKey ? 256 : 64;
		// The 14 bytes are 6 header + 4 payload length + 2 zero bytes + 2 signature length.
		ByteBuffer bb = ByteBuffer.allocate(14 + payload.length + sigLength).order(ByteOrder.LITTLE_ENDIAN);
		bb.put(padding).putInt(payload.length).putShort((short) 0).put(payload).putShort((short) sigLength);
		// The signature covers everything written so far, the signature length field included.
		bb.put(sign(Arrays.copyOf(bb.array(), bb.position()), sd));
		return Files.write(file, bb.array());
	}

	/** R2: raw RSA of the byte-swapped SHA-256; R3: ECDSA as raw r||s. */
	public static byte[] sign(byte[] data, KeyPair kp) throws Exception {
		if (kp.getPrivate() instanceof RSAPrivateKey) {
			RSAPrivateKey key = (RSAPrivateKey) kp.getPrivate();
			// The SHA-256 is byte-reversed before the raw RSA operation.
			return CryptoHelper.signHashValueRSA(CryptoHelper.swapEndian(CryptoHelper.getSHA256Hash(data)),
					fixed(key.getPrivateExponent(), 256), fixed(key.getModulus(), 256));
		}
		Signature sig = Signature.getInstance("SHA256withPLAIN-ECDSA", "BC");
		sig.initSign(kp.getPrivate());
		sig.update(data);
		return sig.sign();
	}

	/** RSA: modulus (256) and exponent; EC: x and y (32 each). */
	public static byte[][] publicParts(KeyPair kp) {
		if (kp.getPublic() instanceof RSAPublicKey) {
			RSAPublicKey key = (RSAPublicKey) kp.getPublic();
			// The exponent keeps its minimal big-endian length, which is 3 bytes for the usual
			// 65537.
			return new byte[][] {fixed(key.getModulus(), 256), key.getPublicExponent().toByteArray()};
		}
		ECPublicKey key = (ECPublicKey) kp.getPublic();
		return new byte[][] {fixed(key.getW().getAffineX(), 32), fixed(key.getW().getAffineY(), 32)};
	}

	// tag 7F 49, 2*w unread bytes, w-byte length + first part, 1 unread byte, 1-byte length + second part
	private static void key(ByteArrayOutputStream out, int w, byte[][] parts) throws Exception {
		out.write(new byte[] {0x7f, 0x49});
		out.write(new byte[2 * w]);
		out.write(length(parts[0].length, w));
		out.write(parts[0]);
		out.write(new byte[] {0, (byte) parts[1].length});
		out.write(parts[1]);
	}

	private static void field(ByteArrayOutputStream out, int tag1, int tag2, int w, byte[] value) throws Exception {
		out.write(new byte[] {(byte) tag1, (byte) tag2});
		out.write(length(value.length, w));
		out.write(value);
	}

	/**
	 * A 2-byte length is little-endian, so 300 becomes 0x2C, 0x01.
	 */
	private static byte[] length(int length, int w) {
		return w == 1 ? new byte[] {(byte) length} : new byte[] {(byte) length, (byte) (length >> 8)};
	}

	private static byte[] fixed(BigInteger value, int length) {
		// toByteArray is big-endian and may carry a leading sign byte, for example 257 bytes for a
		// 2048-bit modulus. Only the low bytes are kept, and shorter values are left-padded with
		// zeros.
		byte[] be = value.toByteArray();
		byte[] result = new byte[length];
		int n = Math.min(be.length, length);
		System.arraycopy(be, be.length - n, result, length - n, n);
		return result;
	}

	private static byte[] concat(byte[]... parts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part);
		}
		return out.toByteArray();
	}
}
