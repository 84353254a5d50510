package de.obvovan.adansonia.dtcoupdate.updatefiles.transportkey;

import de.obvovan.adansonia.dtcoupdate.DtcoUpdateException;

/**
 * Base type for transport key failures. TransportKeyDownloaderException narrows it to unusable
 * server answers.
 */
public class TransportKeyException extends DtcoUpdateException {

	private static final long serialVersionUID = 6064215532164874315L;

	public TransportKeyException(String message) {
		super(message);
	}

	public TransportKeyException(String message, Throwable cause) {
		super(message, cause);
	}
}
