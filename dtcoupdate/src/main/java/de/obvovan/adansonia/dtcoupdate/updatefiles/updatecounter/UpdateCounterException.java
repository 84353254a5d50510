package de.obvovan.adansonia.dtcoupdate.updatefiles.updatecounter;

import de.obvovan.adansonia.dtcoupdate.DtcoUpdateException;

/**
 * Wraps every update counter failure; every constructor requires a cause.
 */
public class UpdateCounterException extends DtcoUpdateException {

	private static final long serialVersionUID = -5630296587430960148L;

	public UpdateCounterException(String message, Throwable cause) {
		super(message, cause);
	}
}
