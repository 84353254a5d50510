package de.obvovan.adansonia.dtcoupdate.cable;

import de.obvovan.adansonia.dtcoupdate.DtcoUpdateException;

public class DtcoUpdateCableHelperException extends DtcoUpdateException {

    private static final long serialVersionUID = -2871265307040146185L;

    /**
     * Only a cause-carrying constructor exists, so every instance wraps the failure that caused
     * it.
     */
    public DtcoUpdateCableHelperException(String message, Throwable cause) {
        super(message, cause);
    }
}
