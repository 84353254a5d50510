/*
 * encrypt and decrypt are inverses, and any failure is rethrown as the checked
 * SimplestFileEncryptionException.
 */
package de.obvovan.adansonia.tools;

import java.util.Base64;

// Only Base64 encoding, no real encryption
public class SimplestFileEncryption {
	public byte[] encrypt(byte[] bytes) throws SimplestFileEncryptionException {
		try {
			return Base64.getEncoder().encode(bytes);
		} catch (Exception e) {
			throw new SimplestFileEncryptionException("Failed to encrypt", e);
		}
	}

	public byte[] decrypt(byte[] bytes) throws SimplestFileEncryptionException {
		try {
			// The basic decoder rejects line breaks and characters outside the Base64 alphabet
			// with IllegalArgumentException.
			return Base64.getDecoder().decode(bytes);
		} catch (Exception e) {
			throw new SimplestFileEncryptionException("Failed to decrypt", e);
		}
	}
}
