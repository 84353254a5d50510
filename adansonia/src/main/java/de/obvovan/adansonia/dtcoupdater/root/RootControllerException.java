/*
 * Checked exception raised by RootController.setData when a dependency fails to initialize. Its
 * five constructors pass straight through to the matching Exception constructors.
 */
package de.obvovan.adansonia.dtcoupdater.root;

public class RootControllerException extends Exception {

	private static final long serialVersionUID = 1836387281480758169L;

	public RootControllerException() {
		super();
	}

	/**
	 * enableSuppression and writableStackTrace are forwarded to Exception unchanged.
	 */
	public RootControllerException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public RootControllerException(String message, Throwable cause) {
		super(message, cause);
	}

	public RootControllerException(String message) {
		super(message);
	}

	public RootControllerException(Throwable cause) {
		super(cause);
	}

}
