/*
 * Checked exception for certificate loading and password changes that carries a
 * CertificateExceptionType. Callers can tell read failures, invalid files, wrong passwords,
 * mismatched new passwords and rule violations apart without parsing the message.
 */
package de.obvovan.adansonia.dtcoupdate.updatefiles.certificate;

import de.obvovan.adansonia.dtcoupdate.DtcoUpdateException;

public class CertificateException extends DtcoUpdateException{

	public enum CertificateExceptionType {READ_ERROR, NOT_VALID_CERT,WRONG_PW,NEW_PW_NOT_IDENTICAL,NOT_MATCH_RULES}

	private static final long serialVersionUID = -1673559962016114770L;
	/**
	 * Set by both constructors and never changed afterwards.
	 */
	private CertificateExceptionType certificateExceptionType;

	public CertificateException(String messageId, CertificateExceptionType certificateExceptionType) {
		super(messageId);
		this.certificateExceptionType = certificateExceptionType;
	}


	public CertificateException(String message, CertificateExceptionType certificateExceptionType,Throwable cause) {
		super(message, cause);
		this.certificateExceptionType = certificateExceptionType;
	}





	public CertificateExceptionType getCertificateExceptionType() {
		return certificateExceptionType;
	}
}
