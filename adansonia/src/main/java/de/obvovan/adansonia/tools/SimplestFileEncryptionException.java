/*
 * Checked exception thrown when Base64 encoding or decoding of bytes fails, with message, cause
 * and empty constructors.
 */
package de.obvovan.adansonia.tools;

public class SimplestFileEncryptionException extends Exception {

	private static final long serialVersionUID = 2182916809165284188L;

	public SimplestFileEncryptionException() {
	}

	public SimplestFileEncryptionException(String message, Throwable cause) {
		super(message, cause);
	}

	public SimplestFileEncryptionException(String message) {
		super(message);
	}

}
