package de.obvovan.adansonia.dtcoupdate;

/**
 * Base of the exceptions thrown by the update library.
 */
public class DtcoUpdateException extends Exception {

    private static final long serialVersionUID = 4410915330541447411L;

    /**
     * Checked, so every caller of the library must handle or declare it.
     */
    public DtcoUpdateException(String message) {
        super(message);
    }

    public DtcoUpdateException(String message, Throwable cause) {
        super(message, cause);
    }
}
