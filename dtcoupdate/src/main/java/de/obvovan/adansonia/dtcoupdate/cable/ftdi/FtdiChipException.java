package de.obvovan.adansonia.dtcoupdate.cable.ftdi;

import de.obvovan.adansonia.dtcoupdate.DtcoUpdateException;

/**
 * Thrown if id cannot be read.
 */
public class FtdiChipException extends DtcoUpdateException {

    /**
     * Fixed so serialized instances stay compatible when the class changes.
     */
    private static final long serialVersionUID = -8738860515282108203L;

    /**
     * Default constructor
     *
     * @param message the message to show
     */
    FtdiChipException(String message) {
        // Package-private, so only code in this package can throw it without a cause.
        super(message);
    }

    public FtdiChipException(String message, Exception e) {
        super(message, e);
    }
}
