package de.obvovan.adansonia.dtcoupdate.updateresult;

import de.obvovan.adansonia.dtcoupdate.DtcoUpdateException;

/**
 * Upload of update results failed; the status tells how.
 */
public class UpdateResultUploadException extends DtcoUpdateException {

	private static final long serialVersionUID = 2253087425813716562L;

	/**
	 * Neither constructor checks status, so getStatus returns whatever the caller passed, null
	 * included.
	 */
	private final UpdateResultUploadResult status;

	public UpdateResultUploadException(String message, UpdateResultUploadResult status) {
		super(message);
		this.status = status;
	}

	public UpdateResultUploadException(String message, Throwable cause, UpdateResultUploadResult status) {
		super(message, cause);
		this.status = status;
	}

	public UpdateResultUploadResult getStatus() {
		return status;
	}

	public enum UpdateResultUploadResult {
		/** The server could not be reached; nothing was sent. */
		SERVERCONNECTION,
		/** At least one result was not accepted. */
		INCOMPLETE
	}
}
