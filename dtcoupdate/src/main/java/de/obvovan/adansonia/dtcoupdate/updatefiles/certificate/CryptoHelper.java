package de.obvovan.adansonia.dtcoupdate.updatefiles.certificate;

import de.obvovan.adansonia.dtcoupdate.DtcoUpdateException;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypto for certificates and update files.
 * <p>
 * Certificate files: the first 4 bytes stay in clear, then a 12-byte IV, then the rest of the plain
 * certificate encrypted with AES/GCM (16-byte tag at the end), so a wrong password fails instead of
 * giving garbage. The key is PBKDF2WithHmacSHA256 of the password, salt the type's name, 10000
 * rounds, 128 bits for DTCO_R2 and 256 bits for DTCO_R3.
 * <p>
 * Raw RSA: modulus and exponents are unsigned big-endian; signatures and the values they carry are
 * little-endian, the device's byte order.
 */
public final class CryptoHelper {

	/**
	 * Bytes 0 to 3 of a certificate are copied unchanged and never encrypted.
	 */
	private static final int CLEAR_HEADER_LENGTH = 4;
	private static final int IV_LENGTH = 12;
	/**
	 * Decryption throws if any byte of the IV, cipher text or tag was changed.
	 */
	private static final int TAG_BITS = 128;
	private static final int PBKDF2_ROUNDS = 10000;
	/**
	 * The 16 ASCII bytes make an AES-128 key. Changing them makes every password stored under it
	 * unreadable.
	 */
	private static final SecretKey PASSWORD_KEY = new SecretKeySpec("WorkshopPassword".getBytes(StandardCharsets.US_ASCII), "AES");

	private CryptoHelper() {
	}

	/**
	 * The salt is fixed per type, so the same password and type always give the same key. A null
	 * password throws NullPointerException.
	 */
	public static SecretKey genKeyWithPassword(String password, CertificateType certType) throws GeneralSecurityException {
		int keyBits = certType == CertificateType.DTCO_R3 ? 256 : 128;
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), certType.name().getBytes(StandardCharsets.US_ASCII), PBKDF2_ROUNDS, keyBits);
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		return new SecretKeySpec(key, "AES");
	}

	/**
	 * The result is 28 bytes longer than data: a 12-byte IV and a 16-byte tag. For example, 100
	 * bytes in give 128 bytes out. Data shorter than 4 bytes makes copyOfRange throw
	 * IllegalArgumentException.
	 */
	public static byte[] encryptCertificate(SecretKey key, byte[] data, CertificateType certType) throws GeneralSecurityException {
		byte[] encrypted = encrypt(key, Arrays.copyOfRange(data, CLEAR_HEADER_LENGTH, data.length));
		// Copying data to the full length keeps its first 4 bytes; the rest is overwritten right
		// after.
		byte[] result = Arrays.copyOf(data, CLEAR_HEADER_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, result, CLEAR_HEADER_LENGTH, encrypted.length);
		return result;
	}

	/**
	 * This reverses encryptCertificate. A wrong key or an altered byte throws AEADBadTagException,
	 * which is a GeneralSecurityException.
	 */
	public static byte[] decryptCertificate(SecretKey key, byte[] data, CertificateType certType) throws GeneralSecurityException {
		// This only guarantees a full IV. Input with no room for the 16-byte tag still fails
		// inside decrypt.
		if (data.length < CLEAR_HEADER_LENGTH + IV_LENGTH) {
			throw new GeneralSecurityException("Certificate data too short");
		}
		byte[] decrypted = decrypt(key, Arrays.copyOfRange(data, CLEAR_HEADER_LENGTH, data.length));
		byte[] result = Arrays.copyOf(data, CLEAR_HEADER_LENGTH + decrypted.length);
		System.arraycopy(decrypted, 0, result, CLEAR_HEADER_LENGTH, decrypted.length);
		return result;
	}

	/**
	 * The workshop data holds each password as Base64 of IV and AES/GCM cipher text under a fixed
	 * program key.
	 */
	public static String encryptPassword(String password) throws DtcoUpdateException {
		try {
			return Base64.getEncoder().encodeToString(encrypt(PASSWORD_KEY, password.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new DtcoUpdateException("Failed to encrypt password", e);
		}
	}

	public static String decryptPassword(String encryptedPassword) throws DtcoUpdateException {
		try {
			// Surrounding whitespace, such as a trailing newline, is stripped before Base64
			// decoding. Bad Base64 throws IllegalArgumentException, which is wrapped below.
			return new String(decrypt(PASSWORD_KEY, Base64.getDecoder().decode(encryptedPassword.trim())), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new DtcoUpdateException("Failed to decrypt password", e);
		}
	}

	public static byte[] getSHA256Hash(byte[] data) throws GeneralSecurityException {
		return MessageDigest.getInstance("SHA-256").digest(data);
	}

	/**
	 * Returns a reversed copy and leaves the input unchanged. It converts between little-endian
	 * arrays and the big-endian form BigInteger reads and writes.
	 */
	public static byte[] swapEndian(byte[] data) {
		byte[] swapped = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			swapped[i] = data[data.length - 1 - i];
		}
		return swapped;
	}

	/**
	 * Public RSA operation: the value a signature carries, little-endian, as long as the modulus.
	 */
	public static byte[] getHashValue(byte[] signature, byte[] exponent, byte[] modulus) throws GeneralSecurityException {
		return rsa(signature, exponent, modulus);
	}

	/**
	 * Private RSA operation without padding: signs a little-endian value into a signature as long as
	 * the modulus (256 bytes for a 2048-bit key).
	 */
	public static byte[] signHashValueRSA(byte[] hashValue, byte[] privateExponent, byte[] modulus) throws GeneralSecurityException {
		return rsa(hashValue, privateExponent, modulus);
	}

	/**
	 * Read as unsigned little-endian, the value must be below the modulus. The result is always
	 * exactly modulus.length bytes.
	 */
	private static byte[] rsa(byte[] valueLE, byte[] exponent, byte[] modulus) throws GeneralSecurityException {
		BigInteger n = new BigInteger(1, modulus);
		BigInteger value = new BigInteger(1, swapEndian(valueLE));
		if (value.compareTo(n) >= 0) {
			throw new GeneralSecurityException("Value too large for modulus");
		}
		// toByteArray may prepend a zero sign byte (257 bytes for a 2048-bit result) or return
		// fewer bytes when the result has leading zeros. Copying right-aligned drops the first and
		// zero-fills the second.
		byte[] be = value.modPow(new BigInteger(1, exponent), n).toByteArray();
		byte[] result = new byte[modulus.length];
		int len = Math.min(be.length, result.length);
		System.arraycopy(be, be.length - len, result, result.length - len, len);
		return swapEndian(result);
	}

	private static byte[] encrypt(SecretKey key, byte[] plain) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		// A fresh random IV on every call means the same input encrypts differently each time. GCM
		// must not reuse an IV under one key.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
		byte[] encrypted = cipher.doFinal(plain);
		// The output is IV, then cipher text with tag: the layout decrypt reads.
		byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		return result;
	}

	private static byte[] decrypt(SecretKey key, byte[] ivAndCipherText) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, ivAndCipherText, 0, IV_LENGTH));
		return cipher.doFinal(ivAndCipherText, IV_LENGTH, ivAndCipherText.length - IV_LENGTH);
	}
}
