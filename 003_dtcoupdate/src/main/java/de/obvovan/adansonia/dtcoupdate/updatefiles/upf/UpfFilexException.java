package de.obvovan.adansonia.dtcoupdate.updatefiles.upf;

import de.obvovan.adansonia.dtcoupdate.DtcoUpdateException;

public class UpfFilexException extends DtcoUpdateException {

	private static final long serialVersionUID = -2470436622135740917L;

	public UpfFilexException(String message) {
		super(message);
	}

	public UpfFilexException(String message, Throwable cause) {
		super(message, cause);
	}
}
