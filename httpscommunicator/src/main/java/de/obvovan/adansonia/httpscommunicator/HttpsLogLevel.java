/*
 * Names three HTTPS log levels: DEFAULT, SHORT and NONE.
 */
package de.obvovan.adansonia.httpscommunicator;

public enum HttpsLogLevel {
  DEFAULT,
  SHORT,
  NONE
}
