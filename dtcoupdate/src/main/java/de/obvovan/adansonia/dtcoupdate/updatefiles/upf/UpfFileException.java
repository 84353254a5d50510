package de.obvovan.adansonia.dtcoupdate.updatefiles.upf;

import de.obvovan.adansonia.dtcoupdate.DtcoUpdateException;

/**
 * Thrown when an update file cannot be read or is shorter than 6 bytes.
 */
public class UpfFileException extends DtcoUpdateException {

	private static final long serialVersionUID = -2470436622135740917L;

	public UpfFileException(String message) {
		super(message);
	}

	public UpfFileException(String message, Throwable cause) {
		super(message, cause);
	}
}
