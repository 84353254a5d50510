/*
 * Sends GET requests over HTTPS that authenticate with a bearer token, adding an Authorization
 * header after the parent class's connection configuration.
 */
package de.obvovan.adansonia.httpscommunicator;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;

public class HttpsBearerClient extends HttpsClient {

    private String token;

    public HttpsBearerClient(String serverUrl, String token) throws MalformedURLException {
        super(serverUrl);
        this.token = token;
    }

    protected String getRequestMethod() {
        return "GET";
    }

    protected void configure() throws IOException, URISyntaxException {
        super.configure();
        // With token abc, the header value becomes Bearer abc.
        httpUrlConnection.setRequestProperty("Authorization", String.format("Bearer %1$s", this.token));
    }
}
