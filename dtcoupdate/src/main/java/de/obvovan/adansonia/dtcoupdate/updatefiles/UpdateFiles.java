package de.obvovan.adansonia.dtcoupdate.updatefiles;

import de.obvovan.adansonia.dtcoupdate.LoggerOverwrite;
import de.obvovan.adansonia.dtcoupdate.protocol.Update;
import de.obvovan.adansonia.dtcoupdate.updatefiles.certificate.Certificate;
import de.obvovan.adansonia.dtcoupdate.updatefiles.transportkey.TransportKey;
import de.obvovan.adansonia.dtcoupdate.updatefiles.upf.UpfFile;
import de.obvovan.adansonia.dtcoupdate.updatefiles.upf.UpfFileException;
import de.obvovan.adansonia.dtcoupdate.updatefiles.upf.UpfType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A parent file containing all the upfFiles, cert and tKey needed for the update.
 */
public class UpdateFiles {

    /**
     * Logger is named after Update, so these messages appear under that category.
     */
    private Logger logger = LoggerFactory.getLogger(Update.class);

    private Certificate certificate;
    private String certificatePassword;
    private UpfFile baseUpfFile;
    private UpfFile swumUpfFile;
    private TransportKey transportKey;

     /**
     * Initialize reader for update files.
     *
     * @param certificate the certificate
     * @param certificatePassword the certificate password
     * @param transportKey the transport key
     * @throws UpdateFilesException generale exception with additional cause
     */
    public UpdateFiles(Certificate certificate, String certificatePassword, TransportKey transportKey) throws UpdateFilesException {
        // Must run before anything logs so the override applies to every message.
        logger = LoggerOverwrite.getInstance().returnLoggerOverride(logger);
        this.certificate = certificate;
        // The password is checked by decrypting the certificate, so a wrong password fails here
        // rather than during the update.
        if (!checkCertificatePassword(certificate, certificatePassword)) {
            throw new UpdateFilesException("Wrong password");
        }
        this.certificatePassword = certificatePassword;
        this.transportKey = transportKey;
    }

    public static boolean checkCertificatePassword(Certificate cert, String pass) throws UpdateFilesException {
        try {
            // Decryption can succeed with a wrong password, so the decrypted result is validated
            // as well.
            byte[] decryptedFile = cert.doAuthentication(pass);
            return cert.validateDecryptedData(decryptedFile);
        } catch (GeneralSecurityException e) {
            throw new UpdateFilesException("Failed to check password", e);
        }
    }

    public void addUpfFile(Path path) throws UpdateFilesException {
        // Check what file it is
        if (path.toString().toLowerCase().endsWith(".upf")) {
            addUpfFileViaUpf(path);
        } else if (path.toString().toLowerCase().endsWith(".zip")) {
            addUpfFileViaZip(path);
        } else {
            throw new UpdateFilesException("Unsupport file extension: " + path);
        }
    }

    public void addUpfFileViaUpf(Path upfFilePath) throws UpdateFilesException {
        UpfFile upfFile;
        try {
            upfFile = new UpfFile(upfFilePath);
        } catch (UpfFileException e) {
            throw new UpdateFilesException("Failed to load upfFile", e);
        }
        logger.info("Adding UpfFile " + upfFile.getUpfType() + ": " + upfFilePath);
        // A second file of the same type replaces the first without warning.
        if (upfFile.getUpfType() == UpfType.BASE) {
            baseUpfFile = upfFile;
        } else if (upfFile.getUpfType() == UpfType.SWUM) {
            swumUpfFile = upfFile;
        } else {
            throw new UpdateFilesException("Unknown UpfFileType");
        }
    }

    public void addUpfFileViaZip(Path zipFilePath) throws UpdateFilesException {
        logger.info("Loading zip");

        List<Path> tempFiles;
        try {
            tempFiles = unzipFilesToTemp(zipFilePath);
        } catch (IOException e) {
            throw new UpdateFilesException("Failed to extract zip.", e);
        }

        for (Path path : tempFiles) {
            // Extracted names always end in .UPF, so this recursion never reaches the zip branch
            // again.
            addUpfFile(path);
        }
    }

    /**
     * Extracts relevant files (*.UPF) from the zipfile to the temp.
     *
     * @param zipFilePath zip file to extract
     * @return the list of paths in temp the files where exctracted to.
     * @throws IOException If it fails
     */
    private static List<Path> unzipFilesToTemp(Path zipFilePath) throws IOException {
        List<Path> tempFiles = new LinkedList<>();
        try (ZipFile zipFile = new ZipFile(zipFilePath.toString())) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                String name = zipEntry.getName().toLowerCase();
                // Only .upf entries are taken, in any case; all other entries are skipped.
                if (!zipEntry.isDirectory() && name.endsWith(".upf")) {
                    // A fresh temp name per entry keeps entries with equal names from overwriting
                    // each other.
                    File tempFile = File.createTempFile("UpdateModelExtract", ".UPF");
                    try (InputStream inputStream = zipFile.getInputStream(zipEntry)) {
                        Files.copy(inputStream, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    tempFiles.add(tempFile.toPath());
                    // Temp copies stay on disk until the JVM exits, because the loaded UpfFile
                    // refers to them by path.
                    tempFile.deleteOnExit();
                }
            }
        }
        return tempFiles;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    public UpfFile getBaseUpfFile() {
        return baseUpfFile;
    }

    public UpfFile getSwumUpfFile() {
        return swumUpfFile;
    }

    public TransportKey getTransportKey() {
        return transportKey;
    }

    public String getCertificatePassword() {
        return certificatePassword;
    }
}
