package de.obvovan.adansonia.httpscommunicator;

import java.net.MalformedURLException;

/** A {@link HttpsHandler} whose connections send the workshop report interface's bearer token. */
public class HttpsHandlerWithBearer extends HttpsHandler {

  /** Token of the workshop report interface; the callers give none, so it is held here. */
  private static final String TOKEN = "dtcoupdater";

  public HttpsHandlerWithBearer(final String url, final String postRequest) {
    super(url, postRequest);
  }

  @Override
  protected HttpsClient createClient(final String url) throws MalformedURLException {
    return new HttpsBearerClient(url, TOKEN);
  }
}
