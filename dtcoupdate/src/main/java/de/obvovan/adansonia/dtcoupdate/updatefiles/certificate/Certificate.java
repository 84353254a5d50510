/*
 * Loads an encrypted certificate file and picks a concrete subclass by the header byte at index 1.
 * It also holds the shared logic for password decryption, password change and parsing of the
 * decrypted tag-length-value fields. The static create methods are the entry points. Subclasses
 * supply the tag checks that differ, the width of the length fields and the signing steps. Parsing
 * moves one ByteBuffer through a fixed chain of check methods, and each one leaves the position at
 * the start of the next field. passwordNr and errorStatus are shared state that subclass
 * operations update.
 */
package de.obvovan.adansonia.dtcoupdate.updatefiles.certificate;

import de.obvovan.adansonia.dtcoupdate.LoggerOverwrite;
import de.obvovan.adansonia.dtcoupdate.UpdateError;
import de.obvovan.adansonia.dtcoupdate.updatefiles.certificate.CertificateException.CertificateExceptionType;
import de.obvovan.adansonia.dtcoupdate.updatefiles.upf.UpfFile;
import de.obvovan.adansonia.dtcoupdate.updatefiles.upf.UpfType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Certificate {

	protected Logger logger = LoggerFactory.getLogger(Certificate.class);

	/**
	 * Count of failed password attempts. R2 increments it when decrypted data fails
	 * validateDecryptedData, and isPasswordTryLimitReached compares it with 3.
	 */
	protected int passwordNr = 0;
	protected UpdateError errorStatus;
	/**
	 * May be null when the certificate is built from bytes only; reencrypt then throws
	 * NullPointerException because it needs a file to rewrite.
	 */
	protected Path certFilePath;
	/**
	 * Encrypted bytes as loaded; doAuthentication decrypts these, and reencrypt replaces them
	 * after writing the new file.
	 */
	protected byte[] certFileData;
	protected CertificateType certType;
	private List<Pattern> passwordRules;
	protected byte[] certData;

	/**
	 * Result of signing in a subclass's getCertificateData; the getZSigned methods hand out parts
	 * of it.
	 */
	protected byte[] zSigned;

	protected Certificate(CertificateType certType, Path certFilePath, byte[] certFileData) {
		this.certType = certType;
		this.certFilePath = certFilePath;
		if (certFilePath == null) {
			logger.info("Certificate has no backing path. Password change will not be possible.");
		}
		this.certFileData = certFileData;
		// Swapped only after the path check, so the missing-path message at construction still
		// goes to the default logger.
		logger = LoggerOverwrite.getInstance().returnLoggerOverride(logger);
		// Runs in the constructor so passwordRules exists before any reencrypt call checks a new
		// password.
		initPasswordRules();
	}

	public static Certificate create(byte[] certFileData) throws CertificateException {
		return create(null, certFileData);
	}

	public static Certificate create(Path certFilePath) throws CertificateException {

		try {
			byte[] certFileData = Files.readAllBytes(certFilePath);
			return create(certFilePath, certFileData);
		} catch (IOException e) {
			throw new CertificateException("Failed to load cert file", CertificateExceptionType.READ_ERROR, e);
		}
	}

	/**
	 * Dispatches on byte 1: 48 yields CertificateR2 and 49 yields CertificateR3. An IOException
	 * from a subclass constructor is rewrapped as READ_ERROR.
	 */
	public static Certificate create(Path certFilePath, byte[] certFileBytes) throws CertificateException {

		try {
			if (validateHeader(certFileBytes)) {
				if ((certFileBytes[1] & 0xff) == 48) {
					return new CertificateR2(certFilePath, certFileBytes);
				} else if ((certFileBytes[1] & 0xff) == 49) {
					return new CertificateR3(certFilePath, certFileBytes);
				} else {
					throw new CertificateException("File is not a valid certificate v2", CertificateExceptionType.NOT_VALID_CERT);
				}
			} else {
				throw new CertificateException("File is not a valid certificate", CertificateExceptionType.NOT_VALID_CERT);
			}
		} catch (IOException e) {
			throw new CertificateException("Failed to load cert file", CertificateExceptionType.READ_ERROR, e);
		}
	}

	/**
	 * Needs at least two bytes, because index 1 is read without a length check; a shorter array
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static boolean validateHeader(byte[] bytes) {

		if ((bytes[1] & 0xff) == 48 || (bytes[1] & 0xff) == 49) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only BASE and SWUM types reach a subclass check; every other UpfType is rejected.
	 */
	public boolean validateUpfFile(UpfFile upfFile) {

		if (upfFile.getUpfType() == UpfType.BASE) {
			return checkUpfBaseHeaderBytes(upfFile);
		} else if (upfFile.getUpfType() == UpfType.SWUM) {
			return checkUpfSwumHeaderBytes(upfFile);
		} else {
			return false;
		}
	}


	protected abstract boolean checkUpfBaseHeaderBytes(UpfFile upfFile);

	protected abstract boolean checkUpfSwumHeaderBytes(UpfFile upfFile);

	public boolean isPasswordChanged() {

		// Byte 3 of the stored file decides: 0x01 means the original password and any other value
		// means a changed one. Null data, or data of three bytes or fewer, reports false.
		if (certFileData != null && certFileData.length > 3) {
			if (certFileData[3] != 0x01)
				return true;
			else
				return false;
		}

		return false;
	}

	public boolean isPasswordTryLimitReached() {

		// True from the third failed attempt on, since passwordNr starts at 0.
		return passwordNr >= 3;
	}

	public abstract boolean checkCertificate();

	public abstract boolean checkSignature(Path upgradeFile);

	public abstract byte[] getCertificateData(byte[] zData, String pwd, Path upgradeFile) throws GeneralSecurityException;

	public abstract byte[] getZSigned1();
	public abstract byte[] getZSigned2();


	/**
	 * Callers treat false as a wrong password. getDecryptedData returns an empty array on a crypto
	 * error, and that array fails the length test.
	 */
	public boolean validateDecryptedData(byte[] data) {

		if (data == null || data.length < 6) // too short
			return false;
		else if ((data[4] & 0xff) == 0x7f && (data[5] & 0xff) == 0x21) // tag 0x7F21 expected at offset 4
			return true;
		else
			return false;
	}

	public byte[] doAuthentication(String pw) throws GeneralSecurityException {

		// Without loaded data, the empty result fails validateDecryptedData the same way a wrong
		// password does.
		if (certFileData != null) {
			return getDecryptedData(pw, certFileData);
		} else
			return new byte[0];
	}

	/**
	 * certType is passed to both key derivation and decryption. Example: "Abc123" becomes
	 * "Abc12300", while lengths other than 6 or 7 pass unchanged. A crypto failure is logged and
	 * yields an empty array instead of an exception.
	 */
	protected byte[] getDecryptedData(String password, byte[] data) {

		// Pad 6 or 7 character passwords to 8 characters
		int len = password.length();
		String pw = password;
		if (len == 6) {
			pw = pw + "00";
		} else if (len == 7) {
			pw = pw + "0";
		}

		try {
			SecretKey encKey = CryptoHelper.genKeyWithPassword(pw, certType);
			return CryptoHelper.decryptCertificate(encKey, data, certType);
		} catch (GeneralSecurityException e) {
			logger.warn("Error on certification file decryption", e);
		}

		return new byte[0];

	}

	public void reencrypt(String password1, String password2, String password3) throws CertificateException {

		logger.info("Reencrypt DTCO Certificat");

		// Checked before the try, so a missing path surfaces as NullPointerException rather than
		// as a CertificateException.
		Objects.requireNonNull(certFilePath, "Certificate has no backing path");

		try {
			// Reads the file again instead of using certFileData, so the old password is checked
			// against what is on disk.
			byte[] data = Files.readAllBytes(certFilePath);
			if (data != null) {
				byte[] decrypted = getDecryptedData(password1, data);
				if (validateDecryptedData(decrypted)) {
					// Checks run in this order: old password, then matching new passwords, then
					// the rules. The first failure throws its own type, and nothing is written.
					if (password2.equals(password3)) {
						if (checkPasswordRules(password2)) {
							// mark password as changed
							decrypted[3] = 0;
							// Padded the same way as in getDecryptedData, so the new password
							// derives the same key on the next decryption.
							String pw = password2;
							// Pad to 8 characters
							if (password2.length() == 6) {
								pw = pw + "00";
							} else if (password2.length() == 7) {
								pw = pw + "0";
							}
							SecretKey secKey = CryptoHelper.genKeyWithPassword(pw, certType);
							byte[] encrypted = CryptoHelper.encryptCertificate(secKey, decrypted, certType);
							// write data
							Files.write(certFilePath, encrypted);
							// Updated only after the write succeeds, so a failed write leaves the
							// in-memory data matching the old file.
							certFileData = encrypted;
							logger.info("Reencrypt DTCO Certificat SUCCESSFULL");
						} else {
							throw new CertificateException("New password doesn't match rules", CertificateExceptionType.NOT_MATCH_RULES);
						}
					} else {
						throw new CertificateException("New passwords not identical", CertificateExceptionType.NEW_PW_NOT_IDENTICAL);
					}
				} else {
					throw new CertificateException("Wrong password", CertificateExceptionType.WRONG_PW);
				}
			}
		} catch (CertificateException e){
			// Rethrown as is, so the caller sees WRONG_PW, NEW_PW_NOT_IDENTICAL or NOT_MATCH_RULES
			// rather than READ_ERROR.
			throw e;
		} catch (Exception e) {
			logger.info("Reencrypt DTCO Certifacate failed",e);
			throw new CertificateException("Error on reencrypting file", CertificateExceptionType.READ_ERROR, e);
		}
	}



	/**
	 * Every pattern must match, and six or more characters are required. "Abc123" passes, "1Abcde"
	 * fails the letter-first rule, and "Abc12" fails only on length.
	 */
	protected boolean checkPasswordRules(String pwd) {

		for (Pattern pat : passwordRules) {
			if (!pat.matcher(pwd).matches())
				return false;
		}
		return pwd.length() >= 6;
	}

	/**
	 * Decrypted data is parsed as a fixed sequence: header, 7F21 length, certificate number, MD
	 * public key, signature, private key, SD public key and checksum. Each step returns true on
	 * error and leaves the buffer at the next field. The chain therefore stops at the first
	 * failure, and the result is null rather than a partial map. Multi-byte lengths are
	 * little-endian.
	 */
	protected Map<CertificateData, byte[]> getCertData(byte[] data) {

		ByteBuffer bb = ByteBuffer.wrap(data);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		Map<CertificateData, byte[]> hm = new EnumMap<>(CertificateData.class);
		boolean error = false;

		// 1 or 2 depending on the subclass; this decides whether lengths are read with get or
		// getShort.
		int readLength = getCertificatReadLength();
		error = checkCertificatHeader(bb);
		if (!error)
			error = checkCertificatLength(bb, readLength);
		if (!error)
			error = checkCertificatNumber(bb, hm, readLength);
		if (!error)
			error = checkCertificatPublicMDKey(bb, hm, readLength);
		if (!error)
			error = checkCertificatSignatur(bb, hm, readLength);
		if (!error)
			error = checkCertificatPrivateKey(bb, hm, readLength);
		if (!error)
			error = checkCertificatPublicSDKey(bb, hm, readLength);
		if (!error)
			error = checkCertificatChecksum(bb, hm);
		if (error) {
			logger.warn("Error on extracting data from certificaton file");
			return null;
		}

		return hm;
	}

	/**
	 * Expects tag 0x48 and a single length byte, and the raw length byte is kept as CHECKSUMLEN.
	 * On a tag mismatch the position is restored to where the field began.
	 */
	protected boolean checkCertificatChecksum(ByteBuffer bb, Map<CertificateData, byte[]> hm) {

		boolean error = false;
		byte[] buffer;
		int pos = bb.position();
		if ((bb.get() & 0xff) != 0x48) {
			error = true;
		}
		if (!error) {
			buffer = new byte[1];
			// The mark lets the raw length bytes be stored for later output and then reread as a
			// number from the same place.
			bb.mark();
			bb.get(buffer);
			hm.put(CertificateData.CHECKSUMLEN, buffer);
			bb.reset();
			int length1 = bb.get();
			buffer = new byte[length1];
			bb.get(buffer);
			hm.put(CertificateData.CHECKSUM, buffer);
			pos = pos + 1 + 1 + length1;
		}
		bb.position(pos);
		return error;

	}

	protected abstract boolean checkCertificatPublicSDKey(ByteBuffer bb, Map<CertificateData, byte[]> hm, int readLength);

	/**
	 * Tag 5F48 followed by a readLength-byte length. With readLength 2 and a 256-byte key, the
	 * position moves 2 + 2 + 256 = 260 bytes.
	 */
	protected boolean checkCertificatPrivateKey(ByteBuffer bb, Map<CertificateData, byte[]> hm, int readLength) {

		boolean error = false;
		byte[] buffer;
		int pos = bb.position();
		if ((bb.get() & 0xff) != 0x5f) {
			error = true;
		}
		if (!error) {
			if ((bb.get() & 0xff) != 0x48) {
				error = true;
			}
		}
		if (!error) {
			buffer = new byte[readLength];
			bb.mark();
			bb.get(buffer);
			hm.put(CertificateData.PRIVATEKEYLEN, buffer);
			bb.reset();
			int length1 = readLength == 1 ? bb.get() : bb.getShort();
			buffer = new byte[length1];
			bb.get(buffer);
			hm.put(CertificateData.PRIVATEKEY, buffer);
			pos = pos + 2 + readLength + length1;
		}
		bb.position(pos);
		return error;
	}

	/**
	 * Same layout as the private key field, under tag 5F37; the raw length bytes are kept as
	 * SIGLEN for later output.
	 */
	protected boolean checkCertificatSignatur(ByteBuffer bb, Map<CertificateData, byte[]> hm, int readLength) {
		boolean error = false;
		byte[] buffer;
		int pos = bb.position();
		if ((bb.get() & 0xff) != 0x5f) {
			error = true;
		}
		if (!error) {
			if ((bb.get() & 0xff) != 0x37) {
				error = true;
			}
		}
		if (!error) {
			buffer = new byte[readLength];
			bb.mark();
			bb.get(buffer);
			hm.put(CertificateData.SIGLEN, buffer);
			bb.reset();
			int length1 = readLength == 1 ? bb.get() : bb.getShort();
			buffer = new byte[length1];
			bb.get(buffer);
			hm.put(CertificateData.SIGNATURE, buffer);
			pos = pos + 2 + readLength + length1;
		}
		bb.position(pos);
		return error;
	}

	protected abstract boolean checkCertificatPublicMDKey(ByteBuffer bb, Map<CertificateData, byte[]> hm, int readLength);

	/**
	 * Tag 5F20 with a one-byte length whatever readLength is. CERTNUMBERLEN still gets readLength
	 * bytes with only the first filled. For readLength 2 and an 8-byte number it is therefore [8,
	 * 0], a valid little-endian short, and the position moves 3 + 8 = 11 bytes.
	 */
	protected boolean checkCertificatNumber(ByteBuffer bb, Map<CertificateData, byte[]> hm, int readLength) {
		boolean error = false;
		byte[] buffer;
		int pos = bb.position();
		if ((bb.get() & 0xff) != 0x5f) {
			error = true;
		}
		if (!error && (bb.get() & 0xff) != 0x20) {
			error = true;
		}
		if (!error) {
			buffer = new byte[readLength];
			bb.mark();
			bb.get(buffer, 0, 1);
			hm.put(CertificateData.CERTNUMBERLEN, buffer);
		}
		if (!error) {
			bb.reset();
			int length1 = bb.get();
			byte[] buffer1 = new byte[length1];
			bb.get(buffer1);
			hm.put(CertificateData.CERTNUMBER, buffer1);
			pos = pos + 2 + 1 + length1;
		}
		bb.position(pos);
		return error;
	}

	/**
	 * Only the 7F21 tag is checked, and its length value is skipped unread. The position moves 3 +
	 * readLength bytes (5 for R2) even on error.
	 */
	protected boolean checkCertificatLength(ByteBuffer bb, int readLength) {
		boolean error = false;
		int pos = bb.position();
		if ((bb.get() & 0xff) != 0x7f) {
			error = true;
		}
		if (!error && (bb.get() & 0xff) != 0x21) {
			error = true;
		}
		pos = pos + 3 + readLength;
		bb.position(pos);
		return error;
	}

	protected abstract boolean checkCertificatHeader(ByteBuffer bb);

	protected abstract int getCertificatReadLength();

	/**
	 * Get error status after update.
	 *
	 * @return Type of error.
	 */
	public UpdateError getErrorStatus() {
		return errorStatus;
	}

	/**
	 * Each pattern is applied with matches(), so it must cover the whole password; that is why the
	 * contains-rules are wrapped in .*.
	 */
	protected void initPasswordRules() {
		passwordRules = new ArrayList<>();
		passwordRules.add(Pattern.compile(".*[A-Z].*"));
		passwordRules.add(Pattern.compile(".*[a-z].*"));
		passwordRules.add(Pattern.compile("[a-zA-Z].*"));
		passwordRules.add(Pattern.compile(".*[0-9].*"));
	}

	public abstract boolean checkSWUMVersion(short swumVersion);

	public CertificateType getCertificateType() {
		return certType;
	}

}
