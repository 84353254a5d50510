/*
 * Runs one background update pass. It sends the stored hashes of two update packages (types 5 and
 * 7) to an HTTPS endpoint and downloads any package the reply offers into a fresh temp directory,
 * then reports download success to the same endpoint. From each outer zip it reads a hash out of
 * update.xml and extracts a filtered set of files from the nested data.zip. The data folder is
 * then emptied and refilled, localization files are copied under the working directory, the new
 * hashes are saved and an installer launcher gets the unpacked updater directory. Expected
 * failures carry a type whose name selects the message shown, and the temp directory is removed
 * however the run ends.
 */
package de.obvovan.adansonia.dtcoupdater.updater;

import de.obvovan.adansonia.dtcoupdater.Configuration;
import de.obvovan.adansonia.dtcoupdater.ExternalConfiguration;
import de.obvovan.adansonia.dtcoupdater.VersionHelper;
import de.obvovan.adansonia.dtcoupdater.installer.InstallerLauncher;
import de.obvovan.adansonia.dtcoupdater.installer.InstallerLauncherException;
import de.obvovan.adansonia.dtcoupdater.resourcebundle.ResourceBundlePrefixWrapper;
import de.obvovan.adansonia.httpscommunicator.HttpsHandler;
import de.obvovan.adansonia.tools.SimplestFileEncryption;
import de.obvovan.adansonia.tools.SimplestFileEncryptionException;
import de.obvovan.tools.datatypes.Tuple;
import de.obvovan.tools.marshaller.GenericMarshaller;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import javax.xml.bind.JAXBException;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each start of the service builds a new UpdaterTask. The Boolean result is true when the update
 * is skipped or completes, and false when a step raises UpdateServiceException.
 */
class UpdaterService extends Service<Boolean> {
    private final Logger logger = LoggerFactory.getLogger(UpdaterService.class);
    
    /**
     * Milliseconds, passed to FileUtils.copyURLToFile: 20 s to connect and 30 s for reads.
     */
    private final int  CONNECTION_TIMEOUT = 20000;
    private final int  READ_TIMEOUT       = 30000;
    
    private ResourceBundle resourceBundle;
    private Configuration  configuration;
    private HttpsHandler   httpsHandler;
    
    UpdaterService(
            Configuration configuration,
            ResourceBundle resourceBundle) {
        // Keys used below, such as CHECKING or ERRORSTATE.*, are looked up through this wrapper,
        // which is built with the prefix "LAUNCHER.".
        this.resourceBundle = new ResourceBundlePrefixWrapper(resourceBundle, "LAUNCHER.");
        this.configuration = configuration;
        // One handler serves the connection check, the update query and the download confirmation,
        // all against the workshop report URL.
        this.httpsHandler = new HttpsHandler(configuration.getWorkshopReportUrl(), "data=");
    }
    
    @Override
    protected Task<Boolean> createTask() {
        // A Service needs a fresh Task for every run, so the directory fields of one run never
        // carry over to the next.
        return new UpdaterTask();
    }
    
    /**
     * applicationDirectory and tempDirectory are set inside call() and read by the helpers.
     * tempDirectory stays null until an update is actually offered, which lets the finally block
     * skip cleanup.
     */
    private class UpdaterTask extends Task<Boolean> {
        
        private Path applicationDirectory;
        
        private Path tempDirectory;
        
        @Override
        protected Boolean call() throws Exception {
            
            // Returns before any network access and without calling complete(), so the message and
            // progress stay as they were.
            if (configuration.getExternalConfiguration().getSkipUpdate()) {
                logger.info("Skipping update.");
                return true;
            }
            
            try {
                // The process working directory is treated as the application directory; the
                // localization files and the installer target resolve against it.
                applicationDirectory = Paths.get(System.getProperty("user.dir"));
                logger.info("Working directory: " + applicationDirectory);
                
                callInternal();
                
                logger.info("Complete");
                complete();
                return true;
            }
            catch (UpdateServiceException e) {
                logger.warn("Task failed with " + e.getExceptionType(), e);
                updateMessage(resourceBundle.getString("ERRORSTATE." + e.getExceptionType().toString()));
                updateProgress(1, 1);
                return false;
            }
            finally {
                // Runs after success, after an expected failure and after an unexpected exception,
                // so extracted files never outlive the task.
                if (tempDirectory != null) {
                    deleteDirectory(tempDirectory.toFile());
                }
            }
        }
        
        private void callInternal() throws UpdateServiceException {
            // Steps report 1 to 4 out of 8, so the bar stops at half until complete() or the error
            // path sets 1 of 1.
            double maxProgress = 8.0;
            
            ExternalConfiguration externalConfiguration = configuration.getExternalConfiguration();
            String update5Hash = externalConfiguration.getZip5Hash();
            String update7Hash = externalConfiguration.getZip7Hash();
            
            updateMessage(resourceBundle.getString("CHECKING"));
            updateProgress(1.0, maxProgress);
            List<Tuple<UpdateType, String>> updateLinks = checkForUpdates(update5Hash, update7Hash);
            
            // When nothing is offered, no temp directory is created, no files are touched and the
            // stored hashes stay; call() still reports SUCCESS.
            if (updateLinks.size() == 0) {
                logger.info("No updates to download");
                return;
            }
            
            try {
                // createTempDirectory appends a unique suffix after the given prefix, so runs
                // within the same second still get separate directories.
                tempDirectory = Files.createTempDirectory("adansonia-" + Instant.now().getEpochSecond() + "-");
            }
            catch (IOException e) {
                throw new UpdateServiceException(UpdateServiceExceptionType.FILE_OPERATION, "Failed to create temp dir", e);
            }
            logger.info("Temp directory: " + tempDirectory);
            
            updateMessage(resourceBundle.getString("DOWNLOADING"));
            updateProgress(2.0, maxProgress);
            
            List<Tuple<UpdateType, Path>> downloadedFiles = downloadUpdates(updateLinks);
            
            Path zip5Override = externalConfiguration.getZip5Override();
            Path zip7Override = externalConfiguration.getZip7Override();
            
            // Overrides are checked only after a successful download and replace the whole list,
            // not per type. If only the zip5 override is set, a downloaded UPDATE_7 file is
            // dropped and its hash is not updated.
            if (zip5Override != null
                    || zip7Override != null) {
                logger.info("Overriding downloaded files");
                List<Tuple<UpdateType, Path>> overrideFiles = new ArrayList<>();
                if (zip5Override != null) {
                    overrideFiles
                            .add(new Tuple<>(UpdateType.UPDATE_5, externalConfiguration.getZip5Override()));
                }
                if (zip7Override != null) {
                    overrideFiles
                            .add(new Tuple<>(UpdateType.UPDATE_7, externalConfiguration.getZip7Override()));
                }
                downloadedFiles = overrideFiles;
            }
            
            updateMessage(resourceBundle.getString("UNPACKING"));
            updateProgress(3.0, maxProgress);
            
            List<Path> unpackedFiles = new ArrayList<>();
            List<Tuple<UpdateType, String>> hashes = new ArrayList<>();
            // The hash is read before unpacking. Both steps write below tempDirectory/unpackZip,
            // and the hash copy lands there as UPDATE_5.xml or UPDATE_7.xml.
            for (Tuple<UpdateType, Path> updateFileTuple : downloadedFiles) {
                Path updatePath = updateFileTuple.getY();
                UpdateType updateType = updateFileTuple.getX();
                
                String hash = readDataHash(updateType, updatePath);
                hashes.add(new Tuple<>(updateType, hash));
                
                List<Path> unpackedFilesTmp = unpackZip(updatePath);
                unpackedFiles.addAll(unpackedFilesTmp);
            }
            
            // The data folder is emptied before new files are written, so files from an older
            // update do not remain. The unpacked sources live in the temp directory and are
            // unaffected.
            cleanDataFolder();
            handleXmlFiles(unpackedFiles);
            moveFilesToData(unpackedFiles);
            
            // Hashes are stored only after the files are in place. A failure in any earlier step
            // keeps the old hashes, and the next check offers the same update again.
            for (Tuple<UpdateType, String> hashTuple : hashes) {
                if (hashTuple.getX() == UpdateType.UPDATE_5) {
                    externalConfiguration.setZip5Hash(hashTuple.getY());
                }
                if (hashTuple.getX() == UpdateType.UPDATE_7) {
                    externalConfiguration.setZip7Hash(hashTuple.getY());
                }
            }
            try {
                externalConfiguration.save();
            }
            catch (JAXBException e) {
                throw new UpdateServiceException(UpdateServiceExceptionType.FILE_OPERATION, "Failed to save external config for hashes.", e);
            }
            updateMessage(resourceBundle.getString("LAUNCHING_INSTALLER"));
            updateProgress(4.0, maxProgress);
            
            checkInstaller(unpackedFiles);
        }
        
        private void complete() {
            updateMessage(resourceBundle.getString("SUCCESS"));
            updateProgress(1, 1);
        }
        
        /**
         * Tries every link even after one fails, then posts a confirmation whose success flag
         * covers all downloads, and only then throws. A single failure therefore aborts the update
         * even if the other file arrived.
         */
        private List<Tuple<UpdateType, Path>> downloadUpdates(List<Tuple<UpdateType, String>> downloadLinks)
                throws UpdateServiceException {
            List<Tuple<UpdateType, Path>> returnList = new ArrayList<>();
            Path dlDirectory = tempDirectory.resolve("updateDownload");
            
            Boolean success = true;
            for (Tuple<UpdateType, String> tuple : downloadLinks) {
                UpdateType updateType = tuple.getX();
                String updateUrl = tuple.getY();
                try {
                    
                    // Named after the enum, e.g. tempDirectory/updateDownload/UPDATE_7.zip;
                    // copyURLToFile creates the missing updateDownload directory.
                    Path filepath = dlDirectory.resolve(updateType + ".zip");
                    logger.info("Downloading " + updateUrl);
                    URL url = new URL(updateUrl);
                    FileUtils.copyURLToFile(url, filepath.toFile(), CONNECTION_TIMEOUT, READ_TIMEOUT);
                    logger.info("Download complete: " + filepath);
                    returnList.add(new Tuple<>(tuple.getX(), filepath));
                }
                catch (IOException e) {
                    logger.warn("Failed to download file from: " + updateUrl, e);
                    success = false;
                }
            }
            
            // The confirmation is best effort. A failed post is only logged and does not change
            // whether the update continues.
            try {
                JSONWriter jsonWriter = new JSONStringer()
                        .object();
                jsonWriter = jsonWriter.key("function").value("check-update");
                jsonWriter = jsonWriter.key("serial").value(configuration.getUserId());
                jsonWriter = jsonWriter
                        .key("success")
                        .value(success.toString().toUpperCase());
                
                httpsHandler.post(jsonWriter
                        .endObject()
                        .toString());
            }
            catch (IOException | URISyntaxException e) {
                logger.warn("Failed to send download confirmation", e);
            }
            
            if (!success) {
                throw new UpdateServiceException(UpdateServiceExceptionType.DOWNLOAD_UPDATE,
                        "Failed to download all files. Check previous log entries.");
            }
            
            return returnList;
        }
        
        private List<Tuple<UpdateType, String>> checkForUpdates(String update5Hash, String update7Hash) throws UpdateServiceException {
            logger.info("Checking for upates");
            
            try {
                // An unreachable endpoint gets its own type NOT_CONNECTED. Errors while checking
                // map to CHECK_UPDATE.
                if (!httpsHandler.isConnected()) {
                    throw new UpdateServiceException(UpdateServiceExceptionType.NOT_CONNECTED,
                            "Not connected");
                }
            }
            catch (IOException | URISyntaxException e) {
                throw new UpdateServiceException(
                        UpdateServiceExceptionType.CHECK_UPDATE,
                        "Failed connection check",
                        e);
            }
            
            JSONWriter jsonWriter = new JSONStringer()
                    .object();
            jsonWriter = jsonWriter.key("function").value("check-update");
            jsonWriter = jsonWriter.key("serial").value(configuration.getUserId());
            jsonWriter = jsonWriter.key("hash5").value(update5Hash);
            jsonWriter = jsonWriter.key("hash7").value(update7Hash);
            
            String response;
            try {
                response = httpsHandler.postWithShortLogging(jsonWriter
                        .endObject()
                        .toString());
            }
            catch (IOException | URISyntaxException e) {
                throw new UpdateServiceException(
                        UpdateServiceExceptionType.CHECK_UPDATE,
                        "Failed to post",
                        e);
            }
            
            try {
                // A body that is not JSON, or a missing zipN_* key, raises JSONException, which
                // becomes CHECK_UPDATE. Type 5 is always listed before type 7, which fixes the
                // later processing order.
                JSONObject jsonResponse = new JSONObject(response);
                Optional<String> update5Link = getUpdateLink(jsonResponse, 5);
                Optional<String> update7Link = getUpdateLink(jsonResponse, 7);
                List<Tuple<UpdateType, String>> updateLinks = new ArrayList<>();
                if (update5Link.isPresent()) {
                    updateLinks.add(new Tuple<>(UpdateType.UPDATE_5, update5Link.get()));
                }
                if (update7Link.isPresent()) {
                    updateLinks.add(new Tuple<>(UpdateType.UPDATE_7, update7Link.get()));
                }
                return updateLinks;
            }
            catch (JSONException e) {
                throw new UpdateServiceException(UpdateServiceExceptionType.CHECK_UPDATE, "Failed to parse json",
                        e);
            }
        }
        
        /**
         * Reads three keys per package; for i = 7 they are zip7_status, zip7_desc and zip7_link. A
         * link is returned only when the status is exactly "UA" and the link is not empty; any
         * other status means no download for that package.
         */
        private Optional<String> getUpdateLink(JSONObject jsonResponse, Integer i) {
            String status = jsonResponse.getString("zip" + i + "_status");
            String description = jsonResponse.getString("zip" + i + "_desc");
            String link = jsonResponse.getString("zip" + i + "_link");
            logger.info("Parsing for update " + i + ":");
            logger.info("Status: " + status);
            logger.info("Description: " + description);
            logger.info("Link: " + link);
            
            if (!status.equals("UA")) {
                return Optional.empty();
            }
            else if (link == null || link.length() == 0) {
                return Optional.empty();
            }
            else {
                return Optional.of(link);
            }
        }
        
        private void checkInstaller(List<Path> unpackedFiles) throws UpdateServiceException {
            
            // Points into the area that unpackZip filled from entries containing
            // data2/DtcoStandaloneUpdater.
            Path updateDirectory = tempDirectory.resolve("unpackZip\\data2\\DtcoStandaloneUpdater");
            
            // The launcher gets the running version, the unpacked updater directory and the
            // application directory; whether an update actually starts is decided inside
            // startUpdateIfNecessary.
            InstallerLauncher installerLauncher = new InstallerLauncher(
                    VersionHelper.getVersion(),
                    updateDirectory,
                    applicationDirectory);
            try {
                installerLauncher.startUpdateIfNecessary();
            }
            catch (InstallerLauncherException e) {
                throw new UpdateServiceException(
                        UpdateServiceExceptionType.INSTALLER,
                        "Failed to check installer",
                        e);
            }
        }
        
        /**
         * A null or already missing path is a no-op, so the finally block can call this whatever
         * state the run reached.
         */
        private void deleteDirectory(File file) {
            if (file == null
                    || !file.exists()) {
                return;
            }
            logger.info("Deleting: " + file.getAbsolutePath());
            deleteDirectoryRec(file);
        }
        
        /**
         * Depth-first: children go before their parent because File.delete cannot remove a
         * non-empty directory. listFiles returns null for a plain file, which ends the recursion.
         */
        private void deleteDirectoryRec(File file) {
            File contents[] = file.listFiles();
            if (contents != null) {
                for (File f : contents) {
                    deleteDirectoryRec(f);
                }
            }
            file.delete();
        }
        
        /**
         * Only the top-level entries of the transient data path are deleted; File.delete removes a
         * subdirectory only when it is empty.
         */
        private void cleanDataFolder() {
            Path dataPath = configuration.getTransientDataPath();
            logger.info("Deleting from data folder: ");
            for (File file : dataPath.toFile()
                    .listFiles()) {
                logger.info(file.getName());
                file.delete();
            }
        }
        
        private void handleXmlFiles(List<Path> unpackedFiles) throws UpdateServiceException {
            try {
                handleXmlFilesInternal(unpackedFiles);
            }
            catch (IOException | SimplestFileEncryptionException e) {
                throw new UpdateServiceException(UpdateServiceExceptionType.FILE_OPERATION, "Failed to move xml files", e);
            }
        }
        
        /**
         * Matches exactly UpdateMatrix.xml and WorkshopData.xml, ignoring case, so
         * config/updatematrix.XML qualifies. These files are stored encrypted under their original
         * names, while other XML files are not copied.
         */
        private void handleXmlFilesInternal(List<Path> unpackedFiles) throws IOException, SimplestFileEncryptionException {
            SimplestFileEncryption encryptor = new SimplestFileEncryption();
            Path dataPath = configuration.getTransientDataPath();
            for (Path p : unpackedFiles) {
                
                String fileNameLower = p.getFileName().toString().toLowerCase();
                if (fileNameLower.equals("UpdateMatrix.xml".toLowerCase())
                        || fileNameLower.equals("WorkshopData.xml".toLowerCase())) {
                    
                    logger.info("New xml file: " + p.getFileName());
                    Path targetFilePath = dataPath.resolve(p.getFileName());
                    byte[] bytes = Files.readAllBytes(p);
                    bytes = encryptor.encrypt(bytes);
                    // writeByteArrayToFile creates missing parent directories and overwrites an
                    // existing file.
                    FileUtils.writeByteArrayToFile(targetFilePath.toFile(), bytes);
                }
            }
        }
        
        private void moveFilesToData(List<Path> unpackedFiles) throws UpdateServiceException {
            try {
                moveFilesToDataInternal(unpackedFiles);
            }
            catch (IOException e) {
                throw new UpdateServiceException(UpdateServiceExceptionType.FILE_OPERATION, "Failed to move files", e);
            }
        }
        
        /**
         * .upf and .zip files go to the data path and .properties files to the localization
         * folder. .exe files and XML files stay in the temp directory. If both packages carry the
         * same file name, the copy from the later package wins through REPLACE_EXISTING.
         */
        private void moveFilesToDataInternal(List<Path> unpackedFiles) throws IOException {
            Path dataPath = configuration.getTransientDataPath();
            Path localizationPath = applicationDirectory.resolve("localization");
            for (Path p : unpackedFiles) {
                String fileName = p.getFileName().toString().toLowerCase();
                if (fileName.endsWith(".upf")
                        || fileName.endsWith(".zip")) {
                    logger.info("New update file: " + fileName);
                    Files.copy(
                            p,
                            dataPath.resolve(p.getFileName()),
                            StandardCopyOption.REPLACE_EXISTING);
                }
                
                if (fileName.endsWith(".properties")) {
                    logger.info("New localization file: " + fileName);
                    Files.copy(
                            p,
                            localizationPath.resolve(p.getFileName()),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        
        private String readDataHash(UpdateType updateType, Path zipPath) throws UpdateServiceException {
            try {
                return readDataHashInternal(updateType, zipPath);
            }
            catch (IOException | JAXBException e) {
                throw new UpdateServiceException(UpdateServiceExceptionType.FILE_OPERATION, "Failed to read data hash", e);
            }
        }
        
        /**
         * Reads update.xml from the root of the outer zip, copies it to unpackZip/<type>.xml and
         * unmarshals it as UpdateConfig to get the hash. Files.copy without a replace option fails
         * if that file exists, which holds only while each type appears once per run.
         */
        private String readDataHashInternal(UpdateType updateType, Path zipPath) throws IOException, JAXBException {
            logger.info("Reading hash: " + zipPath);
            
            ZipFile upperZipFile = new ZipFile(zipPath.toFile());
            ZipEntry xmlEntry = upperZipFile.getEntry("update.xml");
            
            Path tempDirPlus = tempDirectory.resolve("unpackZip");
            Path outputFilePath = tempDirPlus.resolve(updateType.toString() + ".xml");
            
            // XML Datei laden
            try (upperZipFile; InputStream is = upperZipFile.getInputStream(xmlEntry)) {
                Files.createDirectories(outputFilePath.getParent());
                Files.copy(is, outputFilePath);
            }
            
            // Unmarshalling der XML-Datei mithilfe von JAXB
            UpdateConfig config = GenericMarshaller.unmarshall(
                    outputFilePath,
                    UpdateConfig.class);
            
            String hash = config.getHash();
            
            logger.info("Hash: " + hash);
            
            return hash;
        }
        
        private List<Path> unpackZip(Path zipPath) throws UpdateServiceException {
            try {
                return unpackZipInternal(zipPath);
            }
            catch (IOException e) {
                throw new UpdateServiceException(UpdateServiceExceptionType.FILE_OPERATION, "Failed to unpack zip", e);
            }
        }
        
        private List<Path> unpackZipInternal(Path zipPath) throws IOException {
            // An 8 MiB buffer (8 * 1024 * 1024 bytes) reused for every entry.
            byte[] buffer = new byte[8 * 1024 * 1024];
            
            logger.info("Starting unpacking: " + zipPath);
            ZipFile upperZipFile = new ZipFile(zipPath.toFile());
            // Only the nested data.zip is extracted. It is streamed from the outer zip, so the
            // nested archive is never written to disk.
            ZipEntry dataEntry = upperZipFile.getEntry("data.zip");
            
            Path tempDirPlus = tempDirectory.resolve("unpackZip");
            Path unpackBase = tempDirPlus.toAbsolutePath().normalize();
            
            List<Path> extractedFilePaths = new ArrayList<>();
            
            try (upperZipFile; ZipInputStream zis = new ZipInputStream(upperZipFile.getInputStream(dataEntry))) {
                
                // iterates over entries in the zip file
                ZipEntry zipEntry;
                while ((zipEntry = zis.getNextEntry()) != null) {
                    String name = zipEntry.getName().toLowerCase();
                    // Entries are matched on the lowercased name: not a directory, one of five
                    // extensions, and either a path containing data2/dtcoupdate or
                    // data2/dtcostandaloneupdater, or a name starting with config. For example,
                    // data2/DTCOUpdate/a.upf and config/x.properties both qualify. Directory
                    // entries are skipped because createDirectories builds the parents.
                    if (!zipEntry.isDirectory()
                            && (name.endsWith(".xml") || name.endsWith(".upf") || name.endsWith(".exe")
                                    || name.endsWith(".zip") || name.endsWith(".properties"))
                            && (name.contains("data2/DTCOUpdate".toLowerCase())
                                    || name.contains("data2/DtcoStandaloneUpdater".toLowerCase())
                                    || name.startsWith("config".toLowerCase()))) {
                        // Resolves the original-case name; lowercasing serves only for matching.
                        Path outputFilePath = tempDirPlus.resolve(zipEntry.getName()).normalize();
                        // An entry such as config/../../x.xml normalizes outside unpackBase and
                        // aborts the whole unpack, which is reported as FILE_OPERATION.
                        if (!outputFilePath.toAbsolutePath().normalize().startsWith(unpackBase)) {
                            throw new IOException("Zip entry outside of target directory: " + zipEntry.getName());
                        }
                        Files.createDirectories(outputFilePath.getParent());
                        
                        // CREATE_NEW fails when the file exists, so the same entry path in both
                        // packages makes the second unpack fail.
                        try (OutputStream fos = Files.newOutputStream(
                                outputFilePath,
                                StandardOpenOption.CREATE_NEW)) {
                            int len;
                            // Reading a ZipInputStream stops at the end of the current entry, so
                            // each file receives only its own bytes.
                            while ((len = zis.read(buffer)) > 0) {
                                fos.write(buffer, 0, len);
                            }
                        }
                        extractedFilePaths.add(outputFilePath);
                    }
                }
            }
            
            logger.info("Done unpacking: ");
            for (Path p : extractedFilePaths) {
                logger.info(p.toFile().getName());
            }
            
            return extractedFilePaths;
        }
        
        @Override
        protected void failed() {
            updateMessage(resourceBundle.getString("UNEXPECTED_ERROR"));
            logger.error("Service failed unexpectedly.", getException());
        }
    }
    
    /**
     * Carries an UpdateServiceExceptionType so that call() can choose the message key from it.
     */
    private class UpdateServiceException extends Exception {
        
        private static final long serialVersionUID = 3988024611227641932L;
        private UpdateServiceExceptionType updateServiceExceptionType;
        
        public UpdateServiceException(
                UpdateServiceExceptionType updateServiceExceptionType,
                String message,
                Throwable cause) {
            
            super(message, cause);
            
            this.updateServiceExceptionType = updateServiceExceptionType;
        }
        
        public UpdateServiceException(UpdateServiceExceptionType updateServiceExceptionType, String message) {
            super(message);
            this.updateServiceExceptionType = updateServiceExceptionType;
        }

        private UpdateServiceExceptionType getExceptionType() {
            return updateServiceExceptionType;
        }
    }
    
    /**
     * Each constant name becomes part of an ERRORSTATE.* message key, so renaming one requires a
     * matching resource entry.
     */
    private enum UpdateServiceExceptionType {
        NOT_CONNECTED,
        CHECK_UPDATE,
        DOWNLOAD_UPDATE,
        FILE_OPERATION,
        INSTALLER;
    }
    
    /**
     * Constant names also form file names, e.g. UPDATE_5.zip for the download and UPDATE_5.xml for
     * the extracted hash file.
     */
    private enum UpdateType {
        UPDATE_5,
        UPDATE_7;
    }
}
