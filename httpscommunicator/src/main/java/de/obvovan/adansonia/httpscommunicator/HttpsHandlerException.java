package de.obvovan.adansonia.httpscommunicator;

/**
 * Thrown by {@link HttpsHandler} when the server can't be reached or the request fails; wraps the
 * IOException or URISyntaxException underneath.
 */
public class HttpsHandlerException extends Exception {

  private static final long serialVersionUID = 1L;

  public HttpsHandlerException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
