package de.obvovan.adansonia.dtcoupdate.protocol;

/**
 * The state of an update as reported to the mediator.
 */
public enum UpdateStatus {
    UNKNOWN,
    AUTHENTICATION,
    PASSWORDINPUT,
    PASSWORDERRORCYCLE,
    PASSWORDINPUT_CANCELD,
    KEYTRANSMISSION,
    SWDOWNLOAD,
    SWDOWNLOADSTOPPED,
    SWDOWNLOADSUCCESS,
    SW_UPDATE_ABORTED,
    /**
     * Set by UpdateRs232.abort. receiveInternal checks it between reads to stop waiting.
     */
    SW_UPDATE_ABORTED_BY_USER;
}
