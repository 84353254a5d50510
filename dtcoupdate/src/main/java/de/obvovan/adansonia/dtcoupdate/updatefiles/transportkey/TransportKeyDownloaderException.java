package de.obvovan.adansonia.dtcoupdate.updatefiles.transportkey;

/**
 * The server's answer held no transport key; the message is the answer.
 */
public class TransportKeyDownloaderException extends TransportKeyException {

	private static final long serialVersionUID = -3402553935187366021L;

	/**
	 * The message is the whole server answer, not a short description.
	 */
	public TransportKeyDownloaderException(String message) {
		super(message);
	}
}
