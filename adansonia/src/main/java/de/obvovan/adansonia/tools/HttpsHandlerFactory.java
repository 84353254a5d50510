/*
 * Creates the HTTPS handler for the configured report URL as a bearer handler with "data=" as its
 * second argument. It calls isConnected once before handing the handler back.
 */
package de.obvovan.adansonia.tools;

import de.obvovan.adansonia.dtcoupdater.Configuration;
import de.obvovan.adansonia.httpscommunicator.HttpsHandler;
import de.obvovan.adansonia.httpscommunicator.HttpsHandlerException;
import de.obvovan.adansonia.httpscommunicator.HttpsHandlerWithBearer;

public class HttpsHandlerFactory {

  private HttpsHandlerFactory() {
  }

  public static HttpsHandler create(Configuration configuration) throws HttpsHandlerException {
    HttpsHandler h =
        new HttpsHandlerWithBearer(configuration.getWorkshopReportUrl(), "data=");
    h.isConnected();
    return h;
  }

}
