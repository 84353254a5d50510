package de.obvovan.adansonia.dtcoupdate.updatefiles;

import de.obvovan.adansonia.dtcoupdate.DtcoUpdateException;

/**
 * Thrown for failures while loading the certificate, checking its password or reading UPF files.
 */
public class UpdateFilesException extends DtcoUpdateException {

	private static final long serialVersionUID = 6310558147962153121L;

	public UpdateFilesException(String message) {
		super(message);
	}

	public UpdateFilesException(String message, Throwable cause) {
		super(message, cause);
	}
}
