// Stand-in for the certificate authority and the firmware maker: makes the demo data the backend
// serves (R2 and R3 workshop certificates with their passwords, signed UPF files, UpdateMatrix.xml,
// WorkshopData.xml) with the project's own CryptoHelper, once, into the backend's data folder.
package de.obvovan.adansonia.stubs;

import de.obvovan.adansonia.dtcoupdate.updatefiles.certificate.CertificateType;
import de.obvovan.adansonia.dtcoupdate.updatefiles.certificate.CryptoHelper;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

final class DemoData {

	static final String R2_CERT = "DTCO_R2_demo.crt";
	static final String R3_CERT = "DTCO_R3_demo.crt";
	static final String R2_PASSWORD = "Demo2Pwd";
	static final String R3_PASSWORD = "Demo3Pwd";
	static final String R2_UPF = "DTCO_R2_demo_BASE.upf";
	/** Holds the R3/R4 BASE and SWUM files. */
	static final String R3_ZIP = "DTCO_R3_demo.zip";
	/** DTCO software version, certificate, update file. */
	static final String[][] MATRIX = { { "0412", R2_CERT, R2_UPF }, { "0512", R3_CERT, R3_ZIP }, { "1020", R3_CERT, R3_ZIP } };

	private DemoData() {
	}

	/** Writes the demo files into dir unless it already holds an update matrix. */
	static void createIfMissing(Path dir) throws Exception {
		if (Files.exists(dir.resolve("UpdateMatrix.xml"))) {
			return;
		}
		Security.addProvider(new BouncyCastleProvider());
		Files.createDirectories(dir);
		KeyPair r2md = rsa(), r2sd = rsa(), r3md = ec(), r3sd = ec();
		byte[] r2cert = encrypt(plainCertificate(r2md, r2sd, "DEMO-R2-0001"), R2_PASSWORD, CertificateType.DTCO_R2);
		byte[] r3cert = encrypt(plainCertificate(r3md, r3sd, "DEMO-R3-0001"), R3_PASSWORD, CertificateType.DTCO_R3);

		Files.write(dir.resolve(R2_UPF), upf(new byte[6], firmware("R2 BASE", 48 * 1024), r2sd));
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("DTCO_R3_demo_BASE.upf"));
			out.write(upf(new byte[] { 1, 1, 1, 1, 1, 1 }, firmware("R3 BASE", 96 * 1024), r3sd));
			out.putNextEntry(new ZipEntry("DTCO_R3_demo_SWUM.upf"));
			out.write(upf(new byte[] { 2, 2, 1, 1, 1, 1 }, firmware("R3 SWUM", 32 * 1024), r3sd));
		}
		Files.write(dir.resolve(R3_ZIP), zip.toByteArray());

		StringBuilder matrix = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<updatematrix>\n");
		for (String[] e : MATRIX) {
			matrix.append(String.format("  <entry dtco_version=\"%s\" cert_file=\"%s\" update_file=\"%s\"/>%n", e[0], e[1], e[2]));
		}
		Files.writeString(dir.resolve("UpdateMatrix.xml"), matrix.append("</updatematrix>\n"));

		StringBuilder workshop = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<properties>\n");
		entry(workshop, R2_CERT, "workshopCertificates", r2cert);
		entry(workshop, R2_CERT, "workshopPassword", CryptoHelper.encryptPassword(R2_PASSWORD).getBytes(StandardCharsets.UTF_8));
		entry(workshop, R3_CERT, "workshopCertificates", r3cert);
		entry(workshop, R3_CERT, "workshopPassword", CryptoHelper.encryptPassword(R3_PASSWORD).getBytes(StandardCharsets.UTF_8));
		Files.writeString(dir.resolve("WorkshopData.xml"), workshop.append("</properties>\n"));
	}

	private static void entry(StringBuilder sb, String file, String key, byte[] value) {
		sb.append(String.format("  <fileentry><filename>%s</filename><key>workshopdata.%s</key><value>%s</value></fileentry>%n",
				file, key, Base64.getEncoder().encodeToString(value)));
	}

	private static KeyPair rsa() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		return gen.generateKeyPair();
	}

	private static KeyPair ec() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("EC", "BC");
		gen.initialize(new ECGenParameterSpec("brainpoolP256r1"));
		return gen.generateKeyPair();
	}

	/** Random bytes behind a readable label, standing in for a firmware image. */
	private static byte[] firmware(String label, int size) {
		byte[] data = new byte[size];
		new SecureRandom().nextBytes(data);
		byte[] text = ("DEMO FIRMWARE " + label).getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(text, 0, data, 0, text.length);
		return data;
	}

	private static byte[] encrypt(byte[] plain, String password, CertificateType type) throws Exception {
		return CryptoHelper.encryptCertificate(CryptoHelper.genKeyWithPassword(password, type), plain, type);
	}

	/**
	 * Layout as Certificate.getCertData reads it (R2: two-byte lengths, RSA-2048; R3: one-byte
	 * lengths, brainpoolP256r1): header 5F 3x, 7F 21, number 5F 20, MD public key 7F 49, signature
	 * 5F 37, MD private key 5F 48, SD public key 7F 49 with signature version, checksum 48.
	 */
	private static byte[] plainCertificate(KeyPair md, KeyPair sd, String number) throws Exception {
		boolean r2 = md.getPrivate() instanceof RSAPrivateKey;
		int w = r2 ? 2 : 1;
		byte[] certNumber = number.getBytes(StandardCharsets.US_ASCII);
		byte[][] mdPub = publicParts(md);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// byte 3 = 1: password not changed yet
		out.write(new byte[] { 0x5f, (byte) (r2 ? 0x30 : 0x31), 1, 1, 0x7f, 0x21 });
		out.write(new byte[1 + w]);
		out.write(new byte[] { 0x5f, 0x20, (byte) certNumber.length });
		out.write(certNumber);
		key(out, w, mdPub);
		field(out, 0x5f, 0x37, w, sign(concat(certNumber, mdPub[0], mdPub[1]), sd));
		field(out, 0x5f, 0x48, w, r2 ? fixed(((RSAPrivateKey) md.getPrivate()).getPrivateExponent(), 256)
				: fixed(((ECPrivateKey) md.getPrivate()).getS(), 32));
		key(out, w, publicParts(sd));
		out.write(new byte[] { 0, 2, 1, 0 });
		out.write(new byte[] { 0x48, 32 });
		out.write(CryptoHelper.getSHA256Hash(out.toByteArray()));
		return out.toByteArray();
	}

	/** Header padding (6), payload length (LE int), 2 unread bytes, payload, signature length (LE short), signature. */
	private static byte[] upf(byte[] padding, byte[] payload, KeyPair sd) throws Exception {
		int sigLength = sd.getPrivate() instanceof RSAPrivateKey ? 256 : 64;
		ByteBuffer bb = ByteBuffer.allocate(14 + payload.length + sigLength).order(ByteOrder.LITTLE_ENDIAN);
		bb.put(padding).putInt(payload.length).putShort((short) 0).put(payload).putShort((short) sigLength);
		bb.put(sign(Arrays.copyOf(bb.array(), bb.position()), sd));
		return bb.array();
	}

	/** R2: raw RSA of the byte-swapped SHA-256 (CryptoHelper); R3: ECDSA as raw r||s. */
	private static byte[] sign(byte[] data, KeyPair kp) throws Exception {
		if (kp.getPrivate() instanceof RSAPrivateKey) {
			RSAPrivateKey key = (RSAPrivateKey) kp.getPrivate();
			return CryptoHelper.signHashValueRSA(CryptoHelper.swapEndian(CryptoHelper.getSHA256Hash(data)),
					fixed(key.getPrivateExponent(), 256), fixed(key.getModulus(), 256));
		}
		Signature sig = Signature.getInstance("SHA256withPLAIN-ECDSA", "BC");
		sig.initSign(kp.getPrivate());
		sig.update(data);
		return sig.sign();
	}

	/** RSA: modulus and exponent; EC: x and y. */
	private static byte[][] publicParts(KeyPair kp) {
		if (kp.getPublic() instanceof RSAPublicKey) {
			RSAPublicKey key = (RSAPublicKey) kp.getPublic();
			return new byte[][] { fixed(key.getModulus(), 256), key.getPublicExponent().toByteArray() };
		}
		ECPublicKey key = (ECPublicKey) kp.getPublic();
		return new byte[][] { fixed(key.getW().getAffineX(), 32), fixed(key.getW().getAffineY(), 32) };
	}

	/** 7F 49, 2*w unread bytes, w-byte length and first part, 1 unread byte, 1-byte length and second part. */
	private static void key(ByteArrayOutputStream out, int w, byte[][] parts) throws Exception {
		out.write(new byte[] { 0x7f, 0x49 });
		out.write(new byte[2 * w]);
		out.write(length(parts[0].length, w));
		out.write(parts[0]);
		out.write(new byte[] { 0, (byte) parts[1].length });
		out.write(parts[1]);
	}

	private static void field(ByteArrayOutputStream out, int tag1, int tag2, int w, byte[] value) throws Exception {
		out.write(new byte[] { (byte) tag1, (byte) tag2 });
		out.write(length(value.length, w));
		out.write(value);
	}

	private static byte[] length(int length, int w) {
		return w == 1 ? new byte[] { (byte) length } : new byte[] { (byte) length, (byte) (length >> 8) };
	}

	private static byte[] fixed(BigInteger value, int length) {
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
