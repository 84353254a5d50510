/*
 * Checked exception signalling that a controller's FXML loader could not be prepared or loaded,
 * optionally with its cause.
 */
package de.obvovan.adansonia.tools;

public class ControllerLoaderException extends Exception {
	private static final long serialVersionUID = 269503817822533637L;

	public ControllerLoaderException(String message, Throwable cause) {
		super(message, cause);
	}

	public ControllerLoaderException(String message) {
		super(message);
	}

}
