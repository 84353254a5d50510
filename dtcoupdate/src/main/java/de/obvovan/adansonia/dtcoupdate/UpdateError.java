package de.obvovan.adansonia.dtcoupdate;

/**
 * Defines the cause of a error during the update.
 */
public enum UpdateError {
    /**
     * NONE marks an update that ended without an error; the other values each name one cause of
     * failure.
     */
    NONE(),
    UNKNOWN(),
    INVALID_CERT(),
    INVALID_SIG(),
    TRANS_STOPPED(),
    KEYFILE_ERROR();
}
