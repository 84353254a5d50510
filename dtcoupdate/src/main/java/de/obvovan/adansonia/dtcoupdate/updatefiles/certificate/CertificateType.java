package de.obvovan.adansonia.dtcoupdate.updatefiles.certificate;

/**
 * The name is the PBKDF2 salt, so renaming a constant changes every key derived for that type.
 */
public enum CertificateType {
	DTCO_R2, DTCO_R3
}
