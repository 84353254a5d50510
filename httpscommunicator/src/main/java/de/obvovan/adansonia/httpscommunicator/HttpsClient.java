package de.obvovan.adansonia.httpscommunicator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Simple client to issue GET/POST request via HTTP/HTTPS, and debug them. */
public class HttpsClient {

    private Logger logger = LoggerFactory.getLogger(HttpsClient.class);

    /** Status of connection */
    private boolean connected = false;

    /** The connection to the url */
    protected HttpURLConnection httpUrlConnection;

    /** The url (base) */
    private URL url = null;

    /**
     * Captured once at class load, so enableCertificateChecking can restore the JVM defaults after
     * disableCertificateChecking replaced them.
     */
    private static SSLSocketFactory defaultSslFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private static HostnameVerifier defaultHostNameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Constructor: Store URL.
     * 
     * @param serverUrl
     *            the server to connect to
     * @throws MalformedURLException
     *             If the passed URL is not valid
     */
    public HttpsClient(String serverUrl) throws MalformedURLException {
        // A null URL leaves url null; open, close, read and write then do nothing instead of
        // throwing.
        if (serverUrl != null)
            this.url = new URL(serverUrl);
    }

    /**
     * Check if the server is alive.
     * 
     * @throws IOException
     *             if there is a problem with the url.
     * @throws URISyntaxException 
     */
    public void checkHostAvailable() throws IOException, URISyntaxException {
        // Opens and closes one connection; any failure surfaces as the thrown exception, not a
        // return value.
        open();
        close();
        return;
    }

    /**
     * Open connection to the server.
     *
     * @return the status of the attempted connection
     * @throws IOException
     *             Exception during opening the connection.
     * @throws URISyntaxException 
     */
    public boolean open() throws IOException, URISyntaxException {
        if (url != null) {
            configure();
            // connected keeps its previous value when url is null, so open returns false only if
            // never connected.
            connected = connect();
        }
        return connected;
    }

    /**
     * Subclasses override this to change the verb, as HttpsBearerClient does for GET.
     */
    protected String getRequestMethod() {
        return "POST";
    }

    protected void configure() throws IOException, URISyntaxException {
        URI uri = url.toURI();
        ProxySelector proxySelector = ProxySelector.getDefault();
        if (proxySelector != null) {
            // The proxy list is only logged; openConnection still picks the proxy through the
            // default selector itself.
            List<Proxy> proxyList = proxySelector.select(uri);
            if (!proxyList.isEmpty()) {
                logger.trace(String.format(">> PRORXY for %1$s <<", uri.toString()));
                for (int i = 0; i < proxyList.size(); i++) {
                    logger.trace("   PROXY " + i + " : " + proxyList.get(i).toString());
                }
            }
        }
        
        // Open connection
        httpUrlConnection = (HttpURLConnection) url.openConnection();
        // Only the connect phase is limited to 5000 ms; reads have no timeout set here.
        httpUrlConnection.setConnectTimeout(5000);
        httpUrlConnection.setDoInput(true);
        // DoOutput must be true before getOutputStream in write; for a GET request the JDK may
        // switch the method to POST when output is used.
        httpUrlConnection.setDoOutput(true);
        httpUrlConnection.setRequestMethod(this.getRequestMethod());
        httpUrlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
    }

    protected boolean connect() throws IOException {
        httpUrlConnection.connect();
        return true;
    }
    
    /**
     * Close the connection.
     * 
     * @throws IOException
     *             Exception during close.
     */
    public void close() throws IOException {
        if (url != null) {
            // Throws NullPointerException if url is set but open was never called, because the
            // connection is still null.
            httpUrlConnection.disconnect();
            connected = false;
        }
    }

    /**
     * Returns the server's HTTP response message.
     *
     * @return the server's HTTP response message as {@link String}
     */
    public String getResponseBody() throws IOException {
        // Returns the status line text such as "OK", not the body; read() returns the body.
        return httpUrlConnection.getResponseMessage();
    }

    /**
     * Read the server's response (default resonse handling level = DEFAULT).
     * 
     * @return the server's response
     * @throws IOException
     *             Some problems with openend connection
     */
    public String read() throws IOException {
        return read(HttpsLogLevel.DEFAULT);
    }

    /**
     * Read the server's response with the specified response handing level.
     * 
     * @param logLevel
     *            the response log level
     * @throws IOException
     *             Some problems with openened connection
     * @return the server's response
     */
    public String read(HttpsLogLevel logLevel) throws IOException {
        // Returns null before a successful open or after close.
        if (!connected)
            return null;
        if (url == null)
            return null;

        String response = null;
        
        // Read Response
        try {
            // Server sent no valid response
            int responseCode = httpUrlConnection.getResponseCode();
            // -1 is returned by HttpURLConnection when the response is not valid HTTP.
            if (responseCode < 0) {
                logger.trace("HTTP-Read: Server sent no valid response");
                return null;
            }

            InputStream in;
            // Status 400 and above has no input stream (getInputStream throws), so the body comes
            // from the error stream, which may be null.
            if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST)
                in = httpUrlConnection.getInputStream();
            else
                in = httpUrlConnection.getErrorStream();

            try (BufferedReader input = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                StringBuffer stringBuffer = new StringBuffer();
                // Reads one char at a time; the response is decoded as UTF-8 regardless of the
                // server's charset.
                for (int b = input.read(); b != -1; b = input.read())
                    stringBuffer.append((char) b);
                response = stringBuffer.toString();
                switch (logLevel) {
                    case DEFAULT:
                        logger.info("HTTP-Read:");
                        logger.info("Code: " + responseCode);
                        if (response.length() > 0)
                            logger.info("Response: " + response);
                        break;
                    case SHORT:
                        logger.info("HTTP-Read:");
                        logger.info("Code: " + responseCode);
                        String responseNew = response;
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            // Only a 200 response is cut to 2048 chars in the log; error bodies
                            // are logged in full. The returned value is never cut.
                            responseNew = response.substring(0, response.length() > 2048 ? 2048 : response.length());
                        }
                        if (response.length() > 0)
                            logger.info("Response: " + responseNew);
                        break;
                    case NONE:
                        // Nothing to log here
                        break;
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to read.", e);
        }

        return response;
    }

    /**
     * Write to server.
     * 
     * @param s
     *            the string to send to server
     * @throws IOException
     *             the exception thrown if communication fails
     */
    public void write(String s) throws IOException {
        if (!connected | url == null)
            return;

        // Write to server
        OutputStream out = httpUrlConnection.getOutputStream();
        // Uses the platform default charset; the handler only sends URL-encoded ASCII, so the
        // charset does not change the bytes.
        OutputStreamWriter writer = new OutputStreamWriter(out);
        writer.write(s);
        writer.flush();
        // Closing the writer closes the request body; reading the response afterwards sends the
        // request.
        writer.close();
    }
    
    /**
     * Affects every HttpsURLConnection created afterwards in the JVM, not just this client.
     */
    public static void disableCertificateChecking() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, null, new java.security.SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }

    public static void enableCertificateChecking() throws NoSuchAlgorithmException, KeyManagementException {
        if (defaultSslFactory != null)
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultSslFactory);
    }
    
    /**
     * Restores the saved default verifier, the same as enableHostNameChecking.
     */
    public static void disableHostNameChecking() throws NoSuchAlgorithmException, KeyManagementException {
        if (defaultHostNameVerifier != null)
            HttpsURLConnection.setDefaultHostnameVerifier(defaultHostNameVerifier);
    }

    public static void enableHostNameChecking() throws NoSuchAlgorithmException, KeyManagementException {
        if (defaultHostNameVerifier != null)
            HttpsURLConnection.setDefaultHostnameVerifier(defaultHostNameVerifier);
    }
}
