package de.obvovan.adansonia.dtcoupdate.protocol;

import de.obvovan.adansonia.dtcoupdate.DtcoUpdateException;

/**
 * A update exception thrown by the update protocol.
 */
public class UpdateException extends DtcoUpdateException {

    /**
     * Fixed so serialized instances stay compatible when the class changes.
     */
    private static final long serialVersionUID = -1080719598125752073L;

    /**
     * Default constructor
     *
     * @param messageId the message to show
     */
    public UpdateException(String messageId) {
        // The text is passed on unchanged as the exception message.
        super(messageId);
    }

    /**
     * Creates a new instance of this class and populates the exception message and cause
     *
     * @param message the message to show
     * @param cause the root cause of this exception
     */
    public UpdateException(String message, Throwable cause) {
        // Keeps the cause so the underlying serial or security failure stays in the stack trace.
        super(message, cause);
    }

}
