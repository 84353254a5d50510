/*
 * Tracks one update package through the update steps. The type, old hash and data folder are fixed
 * at construction. The availability, downloaded zip, new hash and unpacked files start null and
 * are filled in by setters as later steps run.
 */
package de.obvovan.adansonia.dtcoupdater.updater.datatypes;

import java.nio.file.Path;
import java.util.List;

public class PackageState {

  private final Type type;
  private final String hash;
  private final Path dataFolder;

  /**
   * These fields stay null until their setter is called, so a reader must check before use.
   */
  private Availability availability;
  private Path downloadedZip;
  private String newHash;
  private List<Path> unpackedFiles;

  public PackageState(Type type, String hash, Path dataFolder) {
    this.type = type;
    this.hash = hash;
    this.dataFolder = dataFolder;
  }

  public Type getType() {
    return type;
  }

  public String getHash() {
    return hash;
  }

  public Path getDataFolder() {
    return dataFolder;
  }

  public String getName() {
    // Built from the type id, for example id 3 gives "update_3". A null type throws here.
    return "update_" + type.getId();
  }

  public Availability getAvailability() {
    return availability;
  }

  public void setAvailability(Availability availability) {
    this.availability = availability;
  }

  public Path getDownloadedZip() {
    return downloadedZip;
  }

  public void setDownloadedZip(Path downloadedZip) {
    this.downloadedZip = downloadedZip;
  }

  public String getNewHash() {
    return newHash;
  }

  public void setNewHash(String newHash) {
    this.newHash = newHash;
  }

  public List<Path> getUnpackedFiles() {
    return unpackedFiles;
  }

  public void setUnpackedFiles(List<Path> unpackedFiles) {
    this.unpackedFiles = unpackedFiles;
  }
}
