/*
 * Wraps a numeric package id and builds the lookup keys for its hash, status, description and
 * link, for example id 2 gives "zip2_hash".
 */
package de.obvovan.adansonia.dtcoupdater.updater.datatypes;

public class Type {
  private Integer id;

  public Type(Integer id) {
    this.id = id;
  }

  public Integer getId() {
    return id;
  }

  public String getHashKey() {
    return "zip" + id + "_hash";
  }

  public String getStatusKey() {
    return "zip" + id + "_status";
  }

  public String getDescriptionKey() {
    return "zip" + id + "_desc";
  }

  public String getLinkKey() {
    return "zip" + id + "_link";
  }

}
