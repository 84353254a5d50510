/*
 * Holds whether an update package can be fetched, along with an optional link and description. One
 * constructor derives the available flag from a status string, and the other takes the flag
 * directly.
 */
package de.obvovan.adansonia.dtcoupdater.updater.datatypes;

import java.util.Optional;

public class Availability {
  private final Optional<String> link;
  private final Optional<String> description;
  private final Boolean available;

  public Availability(String link, String description, String status) {
    this.link = Optional.ofNullable(link);
    this.description = Optional.ofNullable(description);
    // Calling equals on the literal means a null status does not throw. Null, or any value other
    // than exactly "UA", gives false.
    this.available = "UA".equals(status);
  }

  public Availability(String link, String description, Boolean available) {
    this.link = Optional.ofNullable(link);
    this.description = Optional.ofNullable(description);
    // Unlike the status constructor, this one passes the flag through as given, so available can
    // be null here.
    this.available = available;
  }

  public Optional<String> getLink() {
    return link;
  }

  public Optional<String> getDescription() {
    return description;
  }

  public Boolean getAvailable() {
    return available;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Availability [link=");
    builder.append(link);
    builder.append(", description=");
    builder.append(description);
    builder.append(", available=");
    builder.append(available);
    builder.append("]");
    return builder.toString();
  }

}
