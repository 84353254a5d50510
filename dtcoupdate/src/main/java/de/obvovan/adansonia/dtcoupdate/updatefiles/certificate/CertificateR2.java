/*
 * Handles certificates whose byte 1 is 48. It supplies the R2 tag layout with two-byte
 * little-endian lengths to the shared parser, verifies an upgrade file's signature and signs a
 * caller's data. getCertificateData drives the flow: it decrypts with the password, parses the
 * fields into the key members, checks their sizes and verifies the upgrade file. It then signs
 * zData into zSigned and returns a re-packed subset of the certificate fields. The getZSigned
 * methods read zSigned, which stays null until getCertificateData succeeds.
 */
package de.obvovan.adansonia.dtcoupdate.updatefiles.certificate;

import de.obvovan.adansonia.dtcoupdate.UpdateError;
import de.obvovan.adansonia.dtcoupdate.updatefiles.upf.UpfFile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Map;

public class CertificateR2 extends Certificate{


	/**
	 * Filled from the parsed map by getCertificateData; null until a parse has run.
	 */
	private byte[] privateKey;
	private byte[] signature;
	private byte[] pubKeyMDmod;
	private byte[] pubKeySDmod;
	private byte[] pubKeySDexp;

	protected CertificateR2(Path certFilePath, byte[] certFileData) throws IOException {
		super(CertificateType.DTCO_R2,certFilePath,certFileData);
	}

	@Override
	public byte[] getZSigned1() {
		// First 128 bytes of zSigned. zSigned must hold at least 256 bytes for both halves, and a
		// null zSigned makes arraycopy throw NullPointerException.
		byte[] temp = new byte[128];
		System.arraycopy(zSigned, 0, temp, 0, 128);
		return temp;
	}

	@Override
	public byte[] getZSigned2() {
		byte[] temp = new byte[128];
		System.arraycopy(zSigned, 128, temp, 0, 128);
		return temp;
	}

	@Override
	public boolean checkCertificate() {

		// Each of the four fields must be exactly 256 bytes long, and a missing field counts as
		// invalid.
		if (privateKey == null || privateKey.length != 256)
			return false;
		if (signature == null || signature.length != 256)
			return false;
		if (pubKeyMDmod == null || pubKeyMDmod.length != 256)
			return false;
		if (pubKeySDmod == null || pubKeySDmod.length != 256)
			return false;

		return true;
	}

	@Override
	public boolean checkSignature(Path upgradeFile) {

		logger.info("Checking signature");
		byte[] sigData;
		ByteBuffer bb;
		try {
			bb = ByteBuffer.wrap(Files.readAllBytes(upgradeFile));
			bb.order(ByteOrder.LITTLE_ENDIAN);
			int lengthOfFile = bb.getInt(6);
			short sigLength = bb.getShort(12 + lengthOfFile);
			byte[] signatureUPF = new byte[sigLength];
			bb.position(lengthOfFile + 14);
			bb.get(signatureUPF);
			sigData = new byte[lengthOfFile + 14];
			bb.rewind();
			bb.get(sigData);
			byte[] hashFromFile = CryptoHelper.getSHA256Hash(sigData);
			byte[] hashDecFromSignature = CryptoHelper.getHashValue(signatureUPF, pubKeySDexp, pubKeySDmod);
			byte[] hashDec32Byte = new byte[32];
			System.arraycopy(hashDecFromSignature, 0, hashDec32Byte, 0, hashDec32Byte.length);

			// The SHA-256 hash is byte-reversed before it is compared with the first 32 bytes
			// recovered from the signature with the SD public key.
			byte[] swappedHashFromFile = CryptoHelper.swapEndian(hashFromFile);
			if (!Arrays.equals(hashDec32Byte, swappedHashFromFile)) {
				return false;
			} else {
				logger.info("Checking signature SUCCESSFUL ");
				return true;
			}
		} catch (Exception e) {
			logger.info("Checking signature fails: ",e);
			logger.warn("Error on checking signature", e);
		}

		return false;
	}

	@Override
	public byte[] getCertificateData(byte[] zData, String pwd, Path upgradeFile) throws GeneralSecurityException {

		logger.info("Encrypt Certifcate.");
		// decryption with password
		byte[] decryptedFile = doAuthentication(pwd);

		if (validateDecryptedData(decryptedFile)) {
			Map<CertificateData, byte[]> certFields = getCertData(decryptedFile);
			privateKey = certFields.get(CertificateData.PRIVATEKEY);
			signature = certFields.get(CertificateData.SIGNATURE);
			pubKeyMDmod = certFields.get(CertificateData.PUBKEYMDMOD);
			pubKeySDmod = certFields.get(CertificateData.PUBKEYSDMOD);
			pubKeySDexp = certFields.get(CertificateData.PUBKEYSDEXP);

			if (!checkCertificate()) {
				errorStatus = UpdateError.INVALID_CERT;
				logger.info("Encrypt Certifcate fails INVALID_CERT");
				return new byte[0];
			} else if (!checkSignature(upgradeFile)) {
				errorStatus = UpdateError.INVALID_SIG;
				logger.info("Encrypt Certifcate fails INVALID_SIG");
				return new byte[0];
			} else {
				zSigned = CryptoHelper.signHashValueRSA(zData, privateKey, pubKeyMDmod);
				logger.info("Encrypt Certifcate SUCCESSFULL");
				// Length-prefixed fields: cert number, MD key modulus and exponent, signature, signature version
				int certNumberLength = certFields.get(CertificateData.CERTNUMBER).length;
				int pubKeyMDModLength = certFields.get(CertificateData.PUBKEYMDMOD).length;
				int pubKeyMDExpLength = certFields.get(CertificateData.PUBKEYMDEXP).length;
				int signatureLength = certFields.get(CertificateData.SIGNATURE).length;
				// The length fields are two bytes each, except one byte for the signature version
				// length, and the version itself is counted as 2 bytes. Example: a number of 8, a
				// modulus of 256, an exponent of 4 and a signature of 256 give 10 + 258 + 6 + 258
				// + 3 = 535.
				int certSize = 2 + certNumberLength + 2 + pubKeyMDModLength + 2 + pubKeyMDExpLength + 2 + signatureLength + 1 + 2;

				ByteBuffer bb = ByteBuffer.allocate(certSize);
				// The raw length bytes stored during parsing are copied back. CERTNUMBERLEN and
				// PUBKEYMDEXPLEN, each parsed from one byte, therefore come out as two-byte
				// little-endian values.
				bb.put(certFields.get(CertificateData.CERTNUMBERLEN));
				bb.put(certFields.get(CertificateData.CERTNUMBER));
				bb.put(certFields.get(CertificateData.PUBKEYMDMODLEN));
				bb.put(certFields.get(CertificateData.PUBKEYMDMOD));
				bb.put(certFields.get(CertificateData.PUBKEYMDEXPLEN));
				bb.put(certFields.get(CertificateData.PUBKEYMDEXP));
				bb.put(certFields.get(CertificateData.SIGLEN));
				bb.put(certFields.get(CertificateData.SIGNATURE));
				bb.put(certFields.get(CertificateData.SIGVERSIONLEN));
				bb.put(certFields.get(CertificateData.SIGVERSION));
				return bb.array();
			}
		}
		else {
			++passwordNr;
			logger.info(String.format("Encrypt Certifcate fails wrong password. Number of tries: %1$d", passwordNr));
			return new byte[0];
		}

	}

	@Override
	protected int getCertificatReadLength() {
		return 2;
	}

	@Override
	protected boolean checkCertificatPublicSDKey(ByteBuffer bb, Map<CertificateData, byte[]> hm, int readLength) {
		boolean error = false;
		byte[] buffer;
		int pos = bb.position();
		if ((bb.get() & 0xff) != 0x7f) {
			error = true;
		}
		if (!error) {
			if ((bb.get() & 0xff) != 0x49) {
				error = true;
			}
		}

		if (!error) {
			// The four bytes after the tag are skipped unread.
			bb.position(pos + 6);
			buffer = new byte[readLength];
			bb.mark();
			bb.get(buffer);
			hm.put(CertificateData.PUBKEYSDMODLEN, buffer);
			bb.reset();
			int length1 = readLength == 1 ? bb.get() : bb.getShort();
			buffer = new byte[length1];
			bb.get(buffer);
			hm.put(CertificateData.PUBKEYSDMOD, buffer);
			bb.position(pos + 6 + readLength + length1 + 1);
			buffer = new byte[1];
			bb.mark();
			bb.get(buffer);
			hm.put(CertificateData.PUBKEYSDEXPLEN, buffer);
			bb.reset();
			int length2 = bb.get();
			buffer = new byte[length2];
			bb.get(buffer);
			hm.put(CertificateData.PUBKEYSDEXP, buffer);
			bb.position(pos + 6 + readLength + length1 + 1 + 1 + length2 + 1);
			buffer = new byte[1];
			bb.mark();
			bb.get(buffer);
			hm.put(CertificateData.SIGVERSIONLEN, buffer);
			bb.reset();
			int length3 = bb.get();
			buffer = new byte[length3];
			bb.get(buffer);
			hm.put(CertificateData.SIGVERSION, buffer);
			pos = pos + 6 + readLength + length1 + 1 + 1 + length2 + 1 + 1 + length3;
		}
		bb.position(pos);
		return error;
	}

	@Override
	protected boolean checkCertificatPublicMDKey(ByteBuffer bb, Map<CertificateData, byte[]> hm, int readLength) {
		boolean error = false;
		byte[] buffer;
		int pos = bb.position();
		if ((bb.get() & 0xff) != 0x7f) {
			error = true;
		}
		if (!error) {
			if ((bb.get() & 0xff) != 0x49) {
				error = true;
			}
		}
		if (!error) {
			bb.position(pos + 6);
			buffer = new byte[readLength];
			bb.mark();
			bb.get(buffer);
			hm.put(CertificateData.PUBKEYMDMODLEN, buffer);
			bb.reset();
			int length1 = readLength == 1 ? bb.get() : bb.getShort();
			buffer = new byte[length1];
			bb.get(buffer);
			hm.put(CertificateData.PUBKEYMDMOD, buffer);
			bb.position(pos + 6 + readLength + length1 + 1);
			// Two-byte buffer with only the first byte read, so the exponent length is kept as a
			// little-endian short for getCertificateData's output.
			buffer = new byte[2];
			bb.mark();
			bb.get(buffer, 0, 1);
			hm.put(CertificateData.PUBKEYMDEXPLEN, buffer);
			bb.reset();
			int length2 = bb.get();
			buffer = new byte[length2];
			bb.get(buffer);
			hm.put(CertificateData.PUBKEYMDEXP, buffer);
			pos = pos + 6 + readLength + length1 + 1 + 1 + length2;
		}
		bb.position(pos);
		return error;
	}


	@Override
	protected boolean checkCertificatHeader(ByteBuffer bb) {

		boolean error = false;
		int pos = bb.position();
		if ((bb.get() & 0xff) != 0x5f) {
			error = true;
		}
		if (!error) {
			if ((bb.get() & 0xff) != 0x30) {
				error = true;
			}
		}
		pos += 4;
		bb.position(pos);
		return error;
	}

	@Override
	protected boolean checkUpfBaseHeaderBytes(UpfFile upfFile) {

		byte[] upfHeaderPadding = upfFile.getHeaderPadding();
		if (upfHeaderPadding == null) {
			return false;
		} else {
			if (upfHeaderPadding[0] != 0x00) {
				return false;
			}
			if (upfHeaderPadding[1] != 0x00) {
				return false;
			}
			if (upfHeaderPadding[2] != 0x00) {
				return false;
			}
			if (upfHeaderPadding[3] != 0x00) {
				return false;
			}
			if (upfHeaderPadding[4] != 0x00) {
				return false;
			}
			if (upfHeaderPadding[5] != 0x00) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected boolean checkUpfSwumHeaderBytes(UpfFile upfFile) {
		return false;
	}

	@Override
	public boolean checkSWUMVersion(short swumVersion) {
		return swumVersion >= 0x0100 && swumVersion <= 0x02FF;
	}


}
