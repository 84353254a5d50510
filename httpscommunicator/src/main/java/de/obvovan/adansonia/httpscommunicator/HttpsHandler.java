package de.obvovan.adansonia.httpscommunicator;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Easy POST to web servers, with logging. */
public class HttpsHandler {

  private Logger logger = LoggerFactory.getLogger(HttpsHandler.class);

  /** Server base-adress. */
  private String serverUrl = null;

  /** If server is available. */
  private boolean serverAvailable = false;

  /** Connection to server. */
  private HttpsClient httpsClient = null;

  public static final String POST_REQUEST_WSR = "request=";
  public static final String POST_REQUEST_WST = "data=";
  private final String postRequest;

  /**
   * Constructor setting the server url.
   * 
   * @param url
   *          URL of server like http://localhost:80.
   */
  public HttpsHandler(final String url) {
    this(url, "");
  }

  /**
   * Constructor setting the server url.
   * 
   * @param url
   *          URL of server like http://localhost:80.
   * @param postRequest
   *          prefix written before the encoded request data
   */
  public HttpsHandler(final String url, final String postRequest) {
    // postRequest is written unencoded in front of the URL-encoded data, e.g. "data=" + "a%26b"
    // for "a&b".
    this.postRequest = postRequest;
    try {
      this.serverUrl = url;
      // Resets the JVM-wide HTTPS defaults, undoing any earlier disable call by another user of
      // HttpsClient.
      HttpsClient.enableCertificateChecking();
      HttpsClient.enableHostNameChecking();
    } catch (KeyManagementException | NoSuchAlgorithmException e) {
      logger.error("Failed to init HttpsHandler", e);
    }
  }

  /**
   * Check if http server is available.
   * 
   * @throws HttpsHandlerException
   *           if the server can't be reached
   */
  public synchronized boolean isConnected() throws HttpsHandlerException {
    try {
      // The client is created once and reused; only a malformed URL drops it so the next call
      // builds it again.
      if (httpsClient == null)
        httpsClient = createClient(serverUrl);

      httpsClient.checkHostAvailable();
      // post methods send only after this succeeded, because postInternal checks serverAvailable.
      serverAvailable = true;
    } catch (MalformedURLException ex) {
      httpsClient = null;
      serverAvailable = false;
      throw new HttpsHandlerException("Malformed server URL: " + serverUrl, ex);
    } catch (URISyntaxException | IOException ex) {
      serverAvailable = false;
      throw new HttpsHandlerException("Server not available: " + serverUrl, ex);
    }
    return serverAvailable;
  }

  /** Creates the connection to the server; subclasses hand out other clients. */
  protected HttpsClient createClient(final String url) throws MalformedURLException {
    return new HttpsClient(url);
  }

  /**
   * Close the connection.
   */
  public synchronized void close() {
    try {
      // No client yet if isConnected was never called or failed on a malformed URL.
      if (httpsClient != null)
        httpsClient.close();
    } catch (IOException e) {
      httpsClient = null;
      serverAvailable = false;
      logger.warn("Failed to close", e);
    }
  }

  /**
   * Perform a post to the server.
   * 
   * @param request
   *          String for the request.
   * @throws HttpsHandlerException
   *           On Communication error.
   */
  public synchronized String post(final String request) throws HttpsHandlerException {
    return postInternal(request, HttpsLogLevel.DEFAULT);
  }

  /**
   * Perform a POST to the server with shortened logger message.
   * 
   * @param request
   *          String for the request.
   * @throws HttpsHandlerException
   *           On Communication error.
   */
  public synchronized String postWithShortLogging(final String request) throws HttpsHandlerException {
    return postInternal(request, HttpsLogLevel.SHORT);
  }

  /**
   * Perform a POST to the server without logging.
   * 
   * @param request
   *          string for the request
   * @throws HttpsHandlerException
   *           on communication error
   */
  public synchronized String postWithoutLogging(final String request) throws HttpsHandlerException {
    return postInternal(request, HttpsLogLevel.NONE);
  }

  /**
   * Perform a POST to the server.
   * 
   * @param request
   *          string for the request
   * @param logLevel
   *          POST response's logger level (full, short, none)
   * @throws HttpsHandlerException
   *           on communication error
   */
  private synchronized String postInternal(final String request, final HttpsLogLevel logLevel)
      throws HttpsHandlerException {
    String response = null;

    // Without a prior successful isConnected, every post returns null without contacting the
    // server.
    if (serverAvailable)
      try {
        if (httpsClient.open()) {
          // Only the request is URL-encoded; the postRequest prefix must already be valid form
          // syntax.
          httpsClient.write(postRequest + URLEncoder.encode(request, "UTF-8"));
          switch (logLevel) {
          case DEFAULT:
            logger.info("HTTP-Post:");
            logger.info("Server: " + serverUrl);
            // Logs the prefix constant, not an echo of the sent body.
            logger.info("Request: " + postRequest);
            logger.info("Data: " + request);
            break;
          case SHORT:
            // Cap logged request length to 2048 characters
            String requestLog = request.substring(0, request.length() > 2048 ? 2048 : request.length());
            logger.info("HTTP-Post: ");
            logger.info("Server: " + serverUrl);
            logger.info("Request: " + postRequest);
            logger.info("Data: " + requestLog);
            break;
          case NONE:
            // Nothing to log here
            break;
          }
          // read errors are swallowed inside read, so they do not clear serverAvailable here.
          response = httpsClient.read(logLevel);
        }
      } catch (IOException | URISyntaxException e) {
        // A failed open or write marks the server unavailable, so later posts return null until
        // isConnected succeeds again.
        serverAvailable = false;
        throw new HttpsHandlerException("Post to " + serverUrl + " failed", e);
      } finally {
        try {
          // Always closes, even after success, so each post opens a fresh connection.
          httpsClient.close();
        } catch (Exception e) {
          logger.warn("Failed to close", e);
        }
      }

    return response;
  }
}
