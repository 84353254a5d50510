/*
 * Implements the certificate handling for the DTCO_R3 certificate type. In getCertificateData the
 * certificate is decrypted with a password and its fields are read into a map. The private key,
 * signature and two public-key point coordinate pairs are stored and size-checked. The update
 * file's ECDSA signature is then verified with the SD key, and the caller's zData is signed with
 * the private key. Keys are built from raw big-endian values over a fixed prime curve cached in
 * spec, and raw r||s signatures are converted to and from the DER form used by SHA256withECDSA.
 * The remaining overrides parse tag-prefixed certificate fields and check UPF header padding
 * bytes.
 */
package de.obvovan.adansonia.dtcoupdate.updatefiles.certificate;

import de.obvovan.adansonia.dtcoupdate.UpdateError;
import de.obvovan.adansonia.dtcoupdate.updatefiles.upf.UpfFile;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Map;

public class CertificateR3 extends Certificate{

	/**
	 * Raw private scalar set by getCertificateData; stays null until a password has been accepted,
	 * so checkCertificate fails before then.
	 */
	private byte [] privateKey;
	/** Signature of the certificate. */
	private byte [] signature;
	/**
	 * MD public key coordinates, stored only so checkCertificate can check their size.
	 */
	private byte [] pubKeyMDXCoord;
	private byte [] pubKeyMDYCoord;
	
	/**
	 * SD public key coordinates, used by checkSignature to verify the update file.
	 */
	private byte [] pubKeySDXCoord;
	private byte [] pubKeySDYCoord;

	/**
	 * Lazily built by getSpec and reused for every key built afterwards.
	 */
	private ECParameterSpec spec = null;
	
	protected CertificateR3(Path certFilePath, byte[] certFileData) throws IOException {
		super(CertificateType.DTCO_R3, certFilePath, certFileData);
	}

	/**
	 * Holds the 64-byte raw r||s produced by the last successful getCertificateData. This type
	 * produces a single signature, so getZSigned2 is always empty.
	 */
	@Override
	public byte[] getZSigned1() {
		return zSigned;
	}
	
	@Override
	public byte[] getZSigned2() {
		return new byte[0];
	}
	
	@Override
	public boolean checkCertificate() {
		// All key parts must be 256-bit values and the signature a raw 64-byte r||s, matching the
		// 32-byte coordinates expected by the curve in getSpec.
		if((this.privateKey == null) || (this.privateKey.length != 32)){
			return false;
		}
		if ((this.signature == null) || (this.signature.length != 64)) {
			return false;
		}
		if ((this.pubKeyMDXCoord == null) || (this.pubKeyMDXCoord.length != 32)) {
			return false;
		}
		if ((this.pubKeyMDYCoord == null) || (this.pubKeyMDYCoord.length != 32)) {
			return false;
		}
		if ((this.pubKeySDXCoord == null) || (this.pubKeySDXCoord.length != 32)) {
			return false;
		}
		if ((this.pubKeySDYCoord == null) || (this.pubKeySDYCoord.length != 32)) {
			return false;
		}
		return true;
	}

	/**
	 * Layout read here: a little-endian int at offset 6 gives the payload length L, a short at
	 * 12+L gives the signature length, and the signature starts at 14+L. For L=1000, the length is
	 * read at 1012, the signature starts at 1014, and bytes 0..1013 are verified. Any exception,
	 * such as a short file or an invalid key, is logged and yields false.
	 */
	@Override
	public boolean checkSignature(Path upgradeFile) {
		logger.info("Checking signature");
		try{
			ByteBuffer bb = ByteBuffer.wrap(Files.readAllBytes(upgradeFile));
			bb.order(ByteOrder.LITTLE_ENDIAN);
			int lengthOfFile = bb.getInt(6);
			short sigLength = bb.getShort(12+lengthOfFile);
			// Raw r and s are read from offsets 0 and 32 below, so the signature must be at least
			// 64 bytes or the check returns false.
			byte[] signatureUPF = new byte[sigLength];
			bb.position(12+2+lengthOfFile);
			bb.get(signatureUPF);
			
			// The signed region covers the 12-byte header, the payload and the 2-byte
			// signature-length field itself.
			byte[] sigData = new byte[lengthOfFile+12+2];
			bb.rewind();
			bb.get(sigData);
			
			
			PublicKey publicKey = this.getPublicKey(this.pubKeySDXCoord,this.pubKeySDYCoord);
			Signature ecdsaSign = Signature.getInstance("SHA256withECDSA");
			ecdsaSign.initVerify(publicKey);
			ecdsaSign.update(sigData);
			// convert the raw r||s signature into a DER sequence for verification
			bb = ByteBuffer.allocate(0x48);
			
			bb.put((byte)0x30);
			// DER INTEGERs are signed and minimal: BigInteger drops leading zero bytes and adds a
			// 0x00 prefix where the top bit is set, so each takes 1 to 33 bytes and the 0x48 buffer
			// fits the maximum of 72 bytes.
			byte[] r = new BigInteger(1, Arrays.copyOfRange(signatureUPF, 0, 32)).toByteArray();
			byte[] s = new BigInteger(1, Arrays.copyOfRange(signatureUPF, 32, 64)).toByteArray();
			// The sequence length counts both tag bytes and both length bytes plus the two
			// integers. For example, a 32-byte r and a 33-byte s give 4+32+33=69.
			bb.put((byte)(4+r.length+s.length));
			
			bb.put((byte)0x02);
			bb.put((byte)r.length);
			bb.put(r);
			
			bb.put((byte)0x02);
			bb.put((byte)s.length);
			bb.put(s);
			// After flip the limit equals the bytes written, so buffer receives only the encoded
			// signature and not the full 72-byte capacity.
			bb.flip();
			byte [] buffer = new byte[bb.limit()];
			bb.get(buffer);
			
			
			if(!ecdsaSign.verify(buffer))
				return false;
			logger.info("Checking signature SUCCESSFUL ");
			return true;
		}catch(Exception e){
			logger.info("Checking signature fails: ",e);
			logger.warn("Error on checking signature",e);
			return false;
		}
	}

	/**
	 * Steps run in order: password, then field sizes, then the update file signature, then
	 * signing. Each failure returns an empty array. A size or signature failure sets errorStatus,
	 * and a rejected password increments passwordNr.
	 */
	@Override
	public byte[] getCertificateData(byte[] zData, String pwd, Path upgradeFile) throws GeneralSecurityException {
		logger.info("Encrypt Certifcate.");
		byte [] decryptedFile = this.doAuthentication(pwd);
		if (this.validateDecryptedData(decryptedFile)) {
			Map<CertificateData, byte[]> certFields =this.getCertData(decryptedFile);
			privateKey = certFields.get(CertificateData.PRIVATEKEY);
			signature  = certFields.get(CertificateData.SIGNATURE);
			pubKeyMDXCoord = certFields.get(CertificateData.PUBKEYMDXCOORD);
			pubKeyMDYCoord = certFields.get(CertificateData.PUBKEYMDYCOORD);
			
			pubKeySDXCoord = certFields.get(CertificateData.PUBKEYSDXCOORD);
			pubKeySDYCoord = certFields.get(CertificateData.PUBKEYSDYCOORD);
			if(!this.checkCertificate()){
				this.errorStatus = UpdateError.INVALID_CERT;
				logger.info("Encrypt Certifcate fails INVALID_CERT");
				return new byte[0];
			}

			if(!this.checkSignature(upgradeFile)){
				this.errorStatus = UpdateError.INVALID_SIG;
				logger.info("Encrypt Certifcate fails INVALID_SIG");
				return new byte[0];
			}
			PrivateKey priKey = getPrivateKey(privateKey);
			Signature ecdsaSign = Signature.getInstance("SHA256withECDSA");
			 ecdsaSign.initSign(priKey);
			 ecdsaSign.update(zData);
			 zSigned = ecdsaSign.sign();
			 
			// convert the DER signature into raw r||s, each value right-aligned in 32 bytes
			ByteBuffer bb = ByteBuffer.allocate(0x40);
			// In the DER output, byte 3 is r's length, after the 0x30 tag, the sequence length and
			// r's 0x02 tag. A 33-byte r carrying a 0x00 sign byte is copied from offset 5,
			// dropping the pad. A shorter r is right-aligned by moving the position; for length 31
			// it is written from position 1, and byte 0 stays zero.
			byte length = zSigned[3];
			if(length >= 32){
				bb.put(zSigned,4+(length-32),32);
			}else{
				bb.position(32-length);
				bb.put(zSigned,4,length);
			}
			
			// s's tag sits at 4+length, its length at 5+length and its value from 6+length. With a
			// 32-byte r, s's length is read at 37 and its value starts at 38. A short s is
			// right-aligned against offset 64.
			byte length2 = zSigned[5+length];
			if(length2 >= 32){
				bb.put(zSigned,6+length+(length2-32),32);
			}else{
				bb.position(64-length2);
				bb.put(zSigned,6+length,length2);
			}

			// The backing array is exactly 64 bytes, so zSigned becomes the raw r||s returned by
			// getZSigned1.
			zSigned = bb.array();
			
			 
			
			
			int certNumberLength = certFields.get(CertificateData.CERTNUMBER).length;
			int pubKeyMDXLength = certFields.get(CertificateData.PUBKEYMDXCOORD).length;
			int pubKeyMDYLength = certFields.get(CertificateData.PUBKEYMDYCOORD).length;
			int signatureLength = certFields.get(CertificateData.SIGNATURE).length;
						
			// One length byte each for the number, both MD coordinates and the signature, plus 1+2
			// for SIGVERSIONLEN and a 2-byte SIGVERSION. A 16-byte number, 32-byte coordinates and
			// a 64-byte signature give 17+33+33+65+3=151.
			int certSize = 1 + certNumberLength + 1 + pubKeyMDXLength + 1 + pubKeyMDYLength + 1 + signatureLength + 1 + 2;
					
			
			// Output is each field preceded by its raw length byte. The SD key and the private key
			// are not written.
			bb = ByteBuffer.allocate(certSize);
			bb.put(certFields.get(CertificateData.CERTNUMBERLEN));
			bb.put(certFields.get(CertificateData.CERTNUMBER));
			bb.put(certFields.get(CertificateData.PUBKEYMDXCOORDLEN));
			bb.put(certFields.get(CertificateData.PUBKEYMDXCOORD));
			bb.put(certFields.get(CertificateData.PUBKEYMDYCOORDLEN));
			bb.put(certFields.get(CertificateData.PUBKEYMDYCOORD));
			bb.put(certFields.get(CertificateData.SIGLEN));
			bb.put(certFields.get(CertificateData.SIGNATURE));
			bb.put(certFields.get(CertificateData.SIGVERSIONLEN));
			bb.put(certFields.get(CertificateData.SIGVERSION));
			return bb.array();
		}else{
			passwordNr++;
			logger.info(String.format("Encrypt Certifcate fails wrong password. Number of tries: %1$d",passwordNr));
			return new byte[0];
		}
	}

	/**
	 * The parameters are built once and cached. The BouncyCastle provider is registered here
	 * because getPublicKey and getPrivateKey ask for provider "BC", so getSpec must run before
	 * those KeyFactory lookups.
	 */
	private ECParameterSpec getSpec() {
		if (spec == null) {
			Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
			BigInteger p  = new BigInteger("A9FB57DBA1EEA9BC3E660A909D838D726E3BF623D52620282013481D1F6E5377", 16);
			BigInteger a  = new BigInteger("7D5A0975FC2C3057EEF67530417AFFE7FB8055C126DC5C6CE94A4B44F330B5D9", 16);
			BigInteger b  = new BigInteger("26DC5C6CE94A4B44F330B5D9BBD77CBF958416295CF7E1CE6BCCDC18FF8C07B6", 16);
			BigInteger gx = new BigInteger("8BD2AEB9CB7E57CB2C4B482FFC81B7AFB9DE27E1E3BD23C23A4453BD9ACE3262", 16);
			BigInteger gy = new BigInteger("547EF835C3DAC4FD97F8461A14611DC9C27745132DED8E545C1D54C72F046997", 16);
			BigInteger n  = new BigInteger("A9FB57DBA1EEA9BC3E660A909D838D718C397AA3B561A6F7901E0E82974856A7", 16);
			EllipticCurve curve = new EllipticCurve(new ECFieldFp(p), a, b);
			ECPoint g = new ECPoint(gx, gy);
		
			// Cofactor 1. Both key helpers use this one spec, so the public and private keys share
			// the same domain.
			spec = new ECParameterSpec(curve, g, n, 1);
		}
		return spec;
	}

	

	/**
	 * Signum 1 reads the bytes as unsigned, so a first byte of 0x80 or more still gives a positive
	 * coordinate.
	 */
	private PublicKey getPublicKey(byte[] wxArray, byte[] wyArray) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException {
		BigInteger	wx = new BigInteger(1,wxArray);
		BigInteger 	wy = new BigInteger(1,wyArray);
		ECPoint w = new ECPoint(wx, wy);
		ECPublicKeySpec pubkeyspec = new ECPublicKeySpec(w, getSpec());
		// The "BC" provider is available because getSpec, evaluated as an argument on the line
		// above, registers it first.
		KeyFactory f = KeyFactory.getInstance("ECDSA","BC");
		return f.generatePublic(pubkeyspec);
	}
	
	private PrivateKey getPrivateKey(byte[] sArray) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException {
		BigInteger s = new BigInteger(1,sArray);
		
		ECPrivateKeySpec prikeyspec = new ECPrivateKeySpec(s,getSpec());

		KeyFactory f = KeyFactory.getInstance("ECDSA","BC");

		return f.generatePrivate(prikeyspec);
	}

	/**
	 * Length prefixes in this certificate format are one byte wide.
	 */
	@Override
	protected int getCertificatReadLength() {
		return 1;
	}

	/**
	 * Returns true on error. It expects tag bytes 7F 49 and skips four bytes from the start. It
	 * then reads the X length and value, skips one byte, reads the Y length and value, skips one
	 * byte, and reads the version length and value. With readLength 1 and a 32-byte X, Y's length
	 * byte is at pos+38. On a tag mismatch the position is restored to the start.
	 */
	@Override
	protected boolean checkCertificatPublicSDKey(ByteBuffer bb, Map<CertificateData, byte[]> hm, int readLength) {
		boolean error = false;
		int pos = bb.position();
		if(bb.get() != 0x7F){
			error = true;
		}
		if((error == false) && (bb.get() != 0x49)){
			error = true;
		}
		if(error == false){
			bb.position(pos+4);
			byte [] buffer1 = new byte[readLength];
			// mark/reset lets the same bytes be stored raw as the length field and then re-read as
			// a number.
			bb.mark();
			bb.get(buffer1);
			hm.put(CertificateData.PUBKEYSDXCOORDLEN,buffer1);
			bb.reset();
			int length1 = 0;
			if(readLength == 1){
				length1 = bb.get();
			}else{
				length1 = bb.getShort();
			}
			buffer1 = new byte[length1];
			bb.get(buffer1);
			hm.put(CertificateData.PUBKEYSDXCOORD,buffer1);
			
			bb.position(pos+4+readLength+length1+1);
			buffer1 = new byte[readLength];
			bb.mark();
			bb.get(buffer1);
			hm.put(CertificateData.PUBKEYSDYCOORDLEN,buffer1);
			bb.reset();
			int length2 = bb.get();
			buffer1 = new byte[length2];
			bb.get(buffer1);
			hm.put(CertificateData.PUBKEYSDYCOORD,buffer1);
			
			bb.position(pos+4+readLength+length1+1+1+length2+1);
			buffer1 = new byte[readLength];
			bb.mark();
			bb.get(buffer1);
			hm.put(CertificateData.SIGVERSIONLEN,buffer1);
			bb.reset();
			int length3 = bb.get();
			buffer1 = new byte[length3];
			bb.get(buffer1);
			hm.put(CertificateData.SIGVERSION,buffer1);
			
			// Leaves the buffer just past the version value, so the next field is read from there.
			pos = pos+4+readLength+length1+1+1+length2+1+1+length3;
		}
		bb.position(pos);
		return error;
	}

	/**
	 * Returns true on error. It uses the same layout as the SD key but reads only X and Y; with
	 * 32-byte coordinates the buffer ends at pos+71.
	 */
	@Override
	protected boolean checkCertificatPublicMDKey(ByteBuffer bb, Map<CertificateData, byte[]> hm, int readLength) {
		boolean error = false;
		int pos = bb.position();
		if(bb.get() != 0x7F){
			error = true;
		}
		if((error == false) && (bb.get() != 0x49)){
			error = true;
		}
		if(error == false){
			bb.position(pos+4);
			byte [] buffer1 = new byte[readLength];
			bb.mark();
			bb.get(buffer1);
			hm.put(CertificateData.PUBKEYMDXCOORDLEN,buffer1);
			bb.reset();
			int length1 = 0;
			if(readLength == 1){
				length1 = bb.get();
			}else{
				length1 = bb.getShort();
			}
			buffer1 = new byte[length1];
			bb.get(buffer1);
			hm.put(CertificateData.PUBKEYMDXCOORD,buffer1);
			
			bb.position(pos+4+readLength+length1+1);
			buffer1 = new byte[readLength];
			bb.mark();
			bb.get(buffer1);
			hm.put(CertificateData.PUBKEYMDYCOORDLEN,buffer1);
			bb.reset();
			int length2 = bb.get();
			buffer1 = new byte[length2];
			bb.get(buffer1);
			hm.put(CertificateData.PUBKEYMDYCOORD,buffer1);
			
			pos = pos+4+readLength+length1+1+readLength+length2;
		}
		bb.position(pos);
		return error;
	}

	/**
	 * Returns true unless the first two bytes are 5F 31. The position advances four bytes whether
	 * or not the tag matched.
	 */
	@Override
	protected boolean checkCertificatHeader(ByteBuffer bb) {
		boolean error = false;
		int pos = bb.position();
		if(bb.get() != 0x5F){
			error = true;
		}
		if((error == false)&&(bb.get() != 0x31)){
			error = true;
		}
		pos= pos+4;
		bb.position(pos);
		return error;
	}

	/**
	 * Of the six padding bytes checked, the first two may each be 1 or 3 and the next four must be
	 * 1. A null padding fails.
	 */
	@Override
	protected boolean checkUpfBaseHeaderBytes(UpfFile upfFile) {
		byte [] upfHeaderPadding = upfFile.getHeaderPadding();
		if(upfHeaderPadding == null)
			return false;
		if((upfHeaderPadding[0] != 1)&&(upfHeaderPadding[0] != 3))
			return false;
		if((upfHeaderPadding[1] != 1)&&(upfHeaderPadding[1] != 3))
			return false;
		if(upfHeaderPadding[2] != 1)
			return false;
		if(upfHeaderPadding[3] != 1)
			return false;
		if(upfHeaderPadding[4] != 1)
			return false;
		if(upfHeaderPadding[5] != 1)
			return false;
		return true;
	}

	/**
	 * Reads the same header padding as the base check but requires the bytes 2, 2, 1, 1, 1, 1.
	 */
	@Override
	protected boolean checkUpfSwumHeaderBytes(UpfFile upfFile) {
		byte [] swumHeaderPadding = upfFile.getHeaderPadding();
		if(swumHeaderPadding == null)
			return false;
		if(swumHeaderPadding[0] != 2)
			return false;
		if(swumHeaderPadding[1] != 2)
			return false;
		if(swumHeaderPadding[2] != 1)
			return false;
		if(swumHeaderPadding[3] != 1)
			return false;
		if(swumHeaderPadding[4] != 1)
			return false;
		if(swumHeaderPadding[5] != 1)
			return false;
		return true;
	}

	/**
	 * Accepts 0x0300 through 0x05FF inclusive, so 0x0600 or any negative short is rejected.
	 */
	@Override
	public boolean checkSWUMVersion(short swumVersion) {
		return (swumVersion >= 0x0300)&&(swumVersion <= 0x5ff);
	}

}
