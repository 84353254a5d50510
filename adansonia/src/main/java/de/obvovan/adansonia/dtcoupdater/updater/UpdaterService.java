package de.obvovan.adansonia.dtcoupdater.updater;

import de.obvovan.adansonia.dtcoupdater.Configuration;
import de.obvovan.adansonia.dtcoupdater.ExternalConfiguration;
import de.obvovan.adansonia.dtcoupdater.VersionHelper;
import de.obvovan.adansonia.dtcoupdater.installer.InstallerLauncher;
import de.obvovan.adansonia.dtcoupdater.installer.InstallerLauncherException;
import de.obvovan.adansonia.dtcoupdater.resourcebundle.ResourceBundlePrefixWrapper;
import de.obvovan.adansonia.dtcoupdater.updater.datatypes.Availability;
import de.obvovan.adansonia.dtcoupdater.updater.datatypes.PackageState;
import de.obvovan.adansonia.dtcoupdater.updater.datatypes.Type;
import de.obvovan.adansonia.httpscommunicator.HttpsHandler;
import de.obvovan.adansonia.httpscommunicator.HttpsHandlerException;
import de.obvovan.adansonia.httpscommunicator.HttpsHandlerWithBearer;
import de.obvovan.adansonia.tools.SimplestFileEncryption;
import de.obvovan.adansonia.tools.SimplestFileEncryptionException;
import de.obvovan.tools.marshaller.GenericMarshaller;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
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
 * Runs the update check and installation as a background task. The result is true on success or
 * skip, and false after a handled UpdateServiceException.
 */
class UpdaterService extends Service<Boolean> {
	
	private final Logger logger = LoggerFactory.getLogger(UpdaterService.class);
	/**
	 * Milliseconds, as FileUtils.copyURLToFile takes them: 20 s to connect, 30 s between reads.
	 */
	private final int CONNECTION_TIMEOUT = 20000;
	private final int READ_TIMEOUT = 30000;	
	private ResourceBundle resourceBundle;
	private Configuration configuration;
	
	UpdaterService(Configuration configuration, ResourceBundle resourceBundle) {
		// Every message lookup in this class goes through this wrapper, built with the prefix
		// "LAUNCHER.".
		this.resourceBundle = new ResourceBundlePrefixWrapper(resourceBundle, "LAUNCHER.");
		this.configuration = configuration;
	}
	
	/**
	 * A fresh task for every run; applicationDirectory is set per task.
	 */
	@Override
	protected Task<Boolean> createTask() {
		return new UpdaterTask();
	}
	
	/**
	 * Task checking and downloading DTCO updates.
	 */
	private class UpdaterTask extends Task<Boolean> {
		
		/**
		 * Maximum value of the progress steps.
		 */
		private final double maxProgress = 8;
		
		/**
		 * Working directory of the application.
		 */
		private Path applicationDirectory;

		@Override
		protected Boolean call() throws Exception {
			
			// Runs before the skip check, so folders are migrated even when updates are skipped.
			migrateDataFolders(configuration.getTransientData1Path(), configuration.getTransientData2Path());
			
			if (configuration.getExternalConfiguration().getSkipUpdate()) {
				logger.info("Skipping update.");
				return true;
			}
			
			try {
				// The base for the localization folder and for the installer launch.
				applicationDirectory = Paths.get(System.getProperty("user.dir"));
				
				logger.info("Working directory: "+applicationDirectory);
				callInternal();
				logger.info("Complete");
				complete();
				return true;
				
			} catch (UpdateServiceException e) {
				logger.warn("Task failed with "+e.getExceptionType(), e);
				// The key is built from the enum name, e.g. ERRORSTATE.DOWNLOAD_UPDATE, so each
				// constant needs a translation entry.
				updateMessage(resourceBundle.getString("ERRORSTATE."+e.getExceptionType()));
				// Full progress on failure as well, matching complete().
				updateProgress(1, 1);
				return false;
			}
		}
		
		/**
		 * Moves all files except the workshop data from the first data folder
		 * to the second one if the first one still contains the update matrix.
		 */
		private void migrateDataFolders(Path data2, Path data3) {
			try {
				final String updateMatrixName = "UpdateMatrix.xml";
				final String workshopDataName = "WorkshopData.xml";
				
				// UpdateMatrix.xml in data2 is the marker. Once it has moved to data3, later runs
				// return here.
				Path updateMatrix = data2.resolve(updateMatrixName);
				if (!updateMatrix.toFile().exists()) return;
				
				logger.info("Migrating files:");
				List<File> filesToMigrate = Arrays.asList(data2.toFile().listFiles());
				for (File fileToMigrate : filesToMigrate) {
					String fileName = fileToMigrate.getName();
					
					//workshop data only in second folder
					if (fileName.equals(workshopDataName)) continue;
					logger.info(fileName);
					Path newFilePath = data3.resolve(fileName);
					// Files.move does not replace an existing file. An existing target throws,
					// which ends the migration at that file and leaves the rest in data2.
					Files.move(fileToMigrate.toPath(), newFilePath);
				}
				logger.info("Migrating files done");
			} catch (Exception e) { //just warn
				// A migration failure only warns, so the update still runs.
				logger.warn("Failed to migrate files", e);
			}
		}

		/**
		 * Calls the checking and updating.
		 * @throws UpdateServiceException If any exception occurred.
		 */
		private void callInternal() throws UpdateServiceException {
			HttpsHandler httpsHandler;
			try {
				httpsHandler = new HttpsHandlerWithBearer(configuration.getWorkshopReportUrl(), "data=");
				// No connection ends the run as NOT_CONNECTED before any package is checked.
				if (!httpsHandler.isConnected()) throw new UpdateServiceException(
						UpdateServiceExceptionType.NOT_CONNECTED, "Not connected");
			} catch (HttpsHandlerException e) {
				throw new UpdateServiceException(UpdateServiceExceptionType.NOT_CONNECTED,
						"Failed to create https handler", e);
			}
			
			ExternalConfiguration externalConfiguration = configuration.getExternalConfiguration();
			
			//add Type
			Type updateType5 = new Type(5);
			Type updateType7 = new Type(7);
			
			List<PackageState> packageStates = new ArrayList<>();
			// Each package pairs its last stored hash with the data folder it fills: package 5
			// with transient data 1, package 7 with transient data 2.
			packageStates.add(new PackageState(updateType5, externalConfiguration.getZip5Hash(), configuration.getTransientData1Path()));
			packageStates.add(new PackageState(updateType7, externalConfiguration.getZip7Hash(), configuration.getTransientData2Path()));
			
			Path zip5Override = externalConfiguration.getZip5Override();
			Path zip7Override = externalConfiguration.getZip7Override();
			
			// Overrides run before the check, so an overridden package already has an availability
			// and is not sent to the server.
			overwriteUpdate(packageStates, 5, zip5Override);
			overwriteUpdate(packageStates, 7, zip7Override);
			
			updateMessage(resourceBundle.getString("CHECKING"));
			updateProgress(1, maxProgress);
			
			for (PackageState packageState : packageStates) {
				// A null availability means no override was applied.
				if (packageState.getAvailability() == null) {
					Availability availability = checkForUpdate(httpsHandler, packageState);
					packageState.setAvailability(availability);
				}
			}
			
			//check if any updates are required
			List<PackageState> packageStatesThatNeedUpdate = new ArrayList<>();
			
			for (PackageState packageState : packageStates) {
				// Every package has an availability by now, either from an override or from the
				// check above.
				if (packageState.getAvailability().getAvailable())
					packageStatesThatNeedUpdate.add(packageState);
			}
			
			if (packageStatesThatNeedUpdate.isEmpty()) {
				logger.info("No updates to download");
				return; //complete() normally needs to be called.
			}
			
			logger.info("Updating: ");
			for (PackageState packageState : packageStatesThatNeedUpdate)
				logger.info("\t"+packageState.getName());
			
			Path tempDirectory = null;
			try {
				// The prefix holds epoch seconds; createTempDirectory appends a unique part.
				tempDirectory = Files.createTempDirectory("adansonia-"+Instant.now().getEpochSecond()+"-");
				logger.info("Temp directory: "+tempDirectory);
				doTheActualUpdating(httpsHandler, packageStatesThatNeedUpdate, tempDirectory);
			} catch (IOException e) {
				throw new UpdateServiceException(UpdateServiceExceptionType.FILE_OPERATION,
						"Failed to create temp dir", e);
			} finally {
				// Runs on success and on failure alike, so the temp folder is removed either way.
				if (tempDirectory != null) {
					deleteDirectory(tempDirectory.toFile());
				}
			}
		}
		
		/**
		 * Uses a local zip instead of a download for the given update id,
		 * if an override path is given and exists.
		 */
		private void overwriteUpdate(List<PackageState> packageStates, Integer updateId, Path overridePath) {
			if (overridePath == null) return;
			logger.info("Overriding update for zip"+updateId);
			// Only the first package with that id is overridden.
			Optional<PackageState> packageStateOpt = packageStates.stream().filter(p -> p.getType().getId() == updateId).findFirst();
			
			if (!packageStateOpt.isPresent()) {
				logger.info("No update with that id:"+updateId);
				return;
			}
			
			if (!overridePath.toFile().exists()) {
				logger.info("File not found: "+overridePath);
				return;
			}
			PackageState packageState = packageStateOpt.get();
			packageState.setDownloadedZip(overridePath);
			// Marks the package for update without a server check. The downloaded zip set above
			// makes the download step skip it.
			packageState.setAvailability(new Availability("", "", true));
		}
		
		/**
		 * Downloads, unpacks and installs the given updates.
		 */
		private void doTheActualUpdating(HttpsHandler httpsHandler, List<PackageState> packageStates, Path tempDirectory) throws UpdateServiceException {
			// Order matters. Every package is downloaded and unpacked before any data folder is
			// cleaned, so a failed download or unpack leaves all data folders untouched. Hashes
			// are saved only after all folders are filled, so a failure before that keeps the old
			// hashes and the next run checks again.
			ExternalConfiguration externalConfiguration = configuration.getExternalConfiguration();
			
			updateMessage(resourceBundle.getString("DOWNLOADING"));
			updateProgress(2, maxProgress);
			Path downloadDirectory = tempDirectory.resolve("updateDownload");
			
			for (PackageState packageState : packageStates) {
				Availability availability = packageState.getAvailability();
				if (!availability.getAvailable()) continue;
				// Overridden packages already have a zip.
				if (packageState.getDownloadedZip() != null) continue;
				if (!availability.getLink().isPresent()) {
					throw new UpdateServiceException(UpdateServiceExceptionType.DOWNLOAD_UPDATE,
							"No link available");
				}
				
				logger.info("Downloading "+packageState.getName());
				Path downloadedFile = downloadUpdate(httpsHandler, downloadDirectory,
						availability.getLink().get(), packageState.getName());
				packageState.setDownloadedZip(downloadedFile);
			}
			
			updateMessage(resourceBundle.getString("UNPACKING"));
			updateProgress(3, maxProgress);
			
			for (PackageState packageState : packageStates) {
				logger.info("Unpacking "+packageState.getName());
				Path downloadedZip = packageState.getDownloadedZip();
				
				// Each package gets its own folders, named after the package, inside the new temp
				// directory.
				Path unpackHashDirectory = tempDirectory.resolve("unpackHash-"+packageState.getName());
				String newHash = readDataHash(downloadedZip, unpackHashDirectory);
				packageState.setNewHash(newHash);
				
				Path unpackFilesDirectory = tempDirectory.resolve("unpackFiles-"+packageState.getName());
				List<Path> unpackedFiles = unpackZip(downloadedZip, unpackFilesDirectory);
				packageState.setUnpackedFiles(unpackedFiles);
			}
			
			for (PackageState packageState : packageStates) {
				logger.info("Handling "+packageState.getName());
				Path dataFolder = packageState.getDataFolder();
				List<Path> unpackedFiles = packageState.getUnpackedFiles();
				
				// The folder is emptied first. A failure after this leaves it with only the files
				// written so far.
				cleanFolder(dataFolder);
				handleXmlFiles(dataFolder, unpackedFiles);
				moveFilesToData(dataFolder, unpackedFiles);
			}
			
			// Only packages in this list get a new hash; the others keep theirs.
			packageStates.stream().filter(p -> p.getType().getId() == 5).findFirst()
				.ifPresent(p -> externalConfiguration.setZip5Hash(p.getNewHash()));
			
			packageStates.stream().filter(p -> p.getType().getId() == 7).findFirst()
				.ifPresent(p -> externalConfiguration.setZip7Hash(p.getNewHash()));
			
			try {
				// Saved before the installer step, so the new hashes are kept even if launching
				// fails.
				externalConfiguration.save();
			} catch (JAXBException e) {
				throw new UpdateServiceException(UpdateServiceExceptionType.FILE_OPERATION,
						"Failed to save external config for hashes.", e);
			}
				
			updateMessage(resourceBundle.getString("LAUNCHING_INSTALLER"));
			updateProgress(4, maxProgress);
			
			for (PackageState packageState : packageStates) {
				// Case-sensitive match on the original entry path, unlike the lower-cased filter
				// in unpackZipInternal. The installer directory is the parent of the matched file.
				Optional<Path> updatePath = packageState.getUnpackedFiles().stream()
						.filter(p -> p.toString().contains("DtcoStandaloneUpdater"))
						.findFirst();
				
				if (updatePath.isPresent()) {
					// Runs while the temp directory still exists; callInternal deletes it
					// afterwards.
					checkInstaller(updatePath.get().getParent());
				}
			}
			
		}
		
		/**
		 * Completes the service.
		 */
		private void complete() {
			updateMessage(resourceBundle.getString("SUCCESS"));
			updateProgress(1, 1);
		}

		/**
		 * Downloads the update and confirms. 
		 * @param downloadDirectory Folder to save the download to.
		 * @param downloadLink Link to the download.
		 * @param filename Name of file written to.
		 * @return Path to zip with download.
		 * @throws UpdateServiceException If anything went wrong.
		 */
		private Path downloadUpdate(HttpsHandler httpsHandler, Path downloadDirectory, String downloadLink, String filename) throws UpdateServiceException {
			// The server is told the outcome either way, and the exception is thrown only after
			// that confirmation.
			Boolean success = true;
			Path filepath = null;
			
			try {
				// Saved as the package name plus .zip inside updateDownload; copyURLToFile creates
				// missing parent folders.
				filepath = downloadDirectory.resolve(filename+".zip");
				URL url = new URL(downloadLink);
				FileUtils.copyURLToFile(url, filepath.toFile(), CONNECTION_TIMEOUT, READ_TIMEOUT);
			} catch (IOException e) {
				logger.warn("Failed to download file from: "+downloadLink, e);
				success = false;
			}
			
			//confirm download
			try {
				JSONWriter jsonWriter = new JSONStringer().object();
				jsonWriter = jsonWriter.key("function").value("check-update");
				jsonWriter = jsonWriter.key("serial").value(configuration.getUserId());
				// Sent as the text "TRUE" or "FALSE", not as a JSON boolean.
				jsonWriter = jsonWriter.key("success").value(Boolean.toString(success).toUpperCase());
				
				httpsHandler.post(jsonWriter.endObject().toString());
			} catch (HttpsHandlerException e) {
				// A lost confirmation only warns and does not change the result.
				logger.warn("Failed to send download confirmation", e);
			}
			
			if (!success) {
				throw new UpdateServiceException(UpdateServiceExceptionType.DOWNLOAD_UPDATE,
						"Failed to download all files. Check previous log entries.");
			}
			
			return filepath;
		}

		/**
		 * Checks update availability for the given package.
		 * @return Availability of an update for the package.
		 * @throws UpdateServiceException If anything goes wrong.
		 */
		private Availability checkForUpdate(HttpsHandler httpsHandler, PackageState packageState)
				throws UpdateServiceException {
			logger.info("Checking for "+packageState.getName());
			
			JSONWriter jsonWriter = new JSONStringer().object();
			jsonWriter = jsonWriter.key("function").value("check-update");
			jsonWriter = jsonWriter.key("serial").value(configuration.getUserId());
			// The key name depends on the package type; the value is the stored hash.
			jsonWriter = jsonWriter.key(packageState.getType().getHashKey()).value(packageState.getHash());
			
			String response;
			
			try {
				response = httpsHandler.postWithShortLogging(jsonWriter.endObject().toString());
			} catch (HttpsHandlerException e) {
				throw new UpdateServiceException(UpdateServiceExceptionType.CHECK_UPDATE,	"Failed to post", e);
			}
			
			try {
				// Invalid JSON and missing keys both throw JSONException, which is reported as
				// CHECK_UPDATE.
				JSONObject jsonResponse = new JSONObject(response);
				
				Availability a = getUpdateInfoFromResponse(jsonResponse, packageState.getType());
				logger.info("Availability "+packageState.getName()+": "+a.toString());
				return a;
			} catch (JSONException e) {
				throw new UpdateServiceException(UpdateServiceExceptionType.CHECK_UPDATE, "Failed to parse json", e);
			}
		}
		
		/**
		 * Converts update information from the
		 * json response for the given type to an Availability.
		 * @return Availability parsed from response.
		 */
		private Availability getUpdateInfoFromResponse(JSONObject jsonResponse, Type type) {
			// getString throws JSONException if a key is absent, so the response must hold all
			// three keys for the type.
			String status = jsonResponse.getString(type.getStatusKey());
			String description = jsonResponse.getString(type.getDescriptionKey());
			String link = jsonResponse.getString(type.getLinkKey());
			
			return new Availability(link, description, status);
		}
			
		/**
		 * Starts the installer from the given directory if necessary.
		 * @param updateDirectory Directory with installer and update files.
		 * @throws UpdateServiceException if the installer launching fails.
		 */
		private void checkInstaller(Path updateDirectory) throws UpdateServiceException {
			InstallerLauncher installerLauncher = new InstallerLauncher(VersionHelper.getVersion(), updateDirectory, applicationDirectory);
			
			try {
				installerLauncher.startUpdateIfNecessary();
			} catch (InstallerLauncherException e) {
				throw new UpdateServiceException(UpdateServiceExceptionType.INSTALLER,
						"Failed to check installer", e);
			}
		}
		
		/**
		 * Removes all files in the given folder.
		 */
		private void cleanFolder(Path targetPath) {
			logger.info("Deleting from folder: ");
			// Only direct children are removed; File.delete leaves a non-empty subfolder in place.
			for (File file : targetPath.toFile().listFiles()) {
				logger.info(file.getName());
				file.delete();
			}
		}
		
		/**
		 * Handles xml files (encryption) and
		 * copies them to the given folder.
		 * @param targetFolder Where to move to.
		 * @param unpackedFiles All unpacked files.
		 * @throws UpdateServiceException if moving fails.
		 */
		private void handleXmlFiles(Path targetFolder, List<Path> unpackedFiles)
				throws UpdateServiceException {
			
			try {
				handleXmlFilesInternal(targetFolder, unpackedFiles);
			} catch (IOException | SimplestFileEncryptionException e) {
				throw new UpdateServiceException(UpdateServiceExceptionType.FILE_OPERATION,
						"Failed to move xml files", e);
			}
		}
		
		/**
		 * Handles xml files (encryption) and
		 * copies them to the given folder.
		 * @param targetFolder Where to move to.
		 * @param unpackedFiles All unpacked files.
		 * @throws IOException if moving fails.
		 * @throws SimplestFileEncryptionException if encryption fails.
		 */
		private void handleXmlFilesInternal(Path targetFolder, List<Path> unpackedFiles) throws IOException, SimplestFileEncryptionException {
			SimplestFileEncryption encryptor = new SimplestFileEncryption();
			
			for (Path p : unpackedFiles) {
				String fileNameLower = p.getFileName().toString().toLowerCase();
				// Case-insensitive, so "updatematrix.xml" also matches. Only these two xml files
				// reach the data folder, encrypted; other unpacked xml files are not copied.
				if (fileNameLower.equals("UpdateMatrix.xml".toLowerCase())
						|| fileNameLower.equals("WorkshopData.xml".toLowerCase())) {
					logger.info("New xml file: "+p.getFileName());
					Path targetFilePath = targetFolder.resolve(p.getFileName());
					
					//encrypt and save
					byte[] bytes = Files.readAllBytes(p);
					bytes = encryptor.encrypt(bytes);
					// Written under the file name from the archive; writeByteArrayToFile replaces
					// an existing file.
					FileUtils.writeByteArrayToFile(targetFilePath.toFile(), bytes);
				}
			}
		}
		
		/**
		 * Copies update files to the given folder and
		 * localization files to the localization folder.
		 * @param targetFolder Where to move to.
		 * @param unpackedFiles All unpacked files.
		 * @throws UpdateServiceException if moving fails.
		 */
		private void moveFilesToData(Path targetFolder, List<Path> unpackedFiles)
				throws UpdateServiceException {
			
			try {
				moveFilesToDataInternal(targetFolder, unpackedFiles);
			} catch (IOException e) {
				throw new UpdateServiceException(UpdateServiceExceptionType.FILE_OPERATION,
						"Failed to move files", e);
			}
		}
		
		/**
		 * Copies update files to the given folder and
		 * localization files to the localization folder.
		 * @param targetFolder Where to move to.
		 * @param unpackedFiles All unpacked files.
		 * @throws IOException if moving fails.
		 */
		private void moveFilesToDataInternal(Path targetFolder, List<Path> unpackedFiles) throws IOException {
			// Localization files go next to the application, not into the data folder.
			Path localizationPath = applicationDirectory.resolve("localization");
			
			for (Path p : unpackedFiles) {
				String fileName = p.getFileName().toString().toLowerCase();
				
				//copy all upf and zip files without changing them
				if (fileName.endsWith(".upf") || fileName.endsWith(".zip")) {
					logger.info("New update file: "+fileName);
					Files.copy(p, targetFolder.resolve(p.getFileName()), StandardCopyOption.REPLACE_EXISTING);
				}
				
				if (fileName.endsWith(".properties")) {
					logger.info("New localization file: "+fileName);
					Files.copy(p, localizationPath.resolve(p.getFileName()), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		
		/**
		 * Read hash from the update.xml inside of the given zip.
		 * @param zipPath Zip to extract hash from.
		 * @param targetFolder Write extracted file to.
		 * @return Extracted hash.
		 * @throws UpdateServiceException on failure.
		 */
		private String readDataHash(Path zipPath, Path targetFolder) throws UpdateServiceException {
			try {
				return readDataHashInternal(zipPath, targetFolder);
			} catch (IOException |JAXBException e) {
				throw new UpdateServiceException(UpdateServiceExceptionType.FILE_OPERATION,
						"Failed to read data hash", e);
			} 
		}
		
		/**
		 * Read hash from the update.xml inside of the given zip.
		 * @param zipPath Zip to extract hash from.
		 * @param targetFolder Write extracted file to.
		 * @return Extracted hash.
		 * @throws IOException If reading the zip or exporting the file fails.
		 * @throws JAXBException If unmarshalling the update.xml fails.
		 */
		private String readDataHashInternal(Path zipPath, Path targetFolder) throws IOException, JAXBException {
			logger.info("Reading hash: "+zipPath);
			
			Path outputFilePath;
			try (ZipFile upperZipFile = new ZipFile(zipPath.toFile())) {
				
				// Read from the outer zip, beside data.zip.
				ZipEntry xmlEntry = upperZipFile.getEntry("update.xml");
				outputFilePath = targetFolder.resolve("hash.xml");
				
				try (InputStream is = upperZipFile.getInputStream(xmlEntry)) {
					Files.createDirectories(outputFilePath.getParent());
					// Files.copy without options fails if hash.xml already exists; targetFolder is
					// new for each package.
					Files.copy(is, outputFilePath);
				}
			}
			
			UpdateConfig config = GenericMarshaller.unmarshall(outputFilePath, UpdateConfig.class);
			// Base64 becomes upper-case hex, e.g. "Cv8=" gives "0AFF". This hex form is what gets
			// stored as the package hash.
			String hash = convertBase64ToHex(config.getHash());
			logger.info("Hash: "+hash);
			return hash;
		}
		
		/**
		 * Converts base64 to upper case hex code.
		 * @param base64 Base64 code to convert.
		 * @return Hex code.
		 */
		private String convertBase64ToHex(String base64) {
			byte[] data = Base64.getDecoder().decode(base64);
			
			StringBuilder sb = new StringBuilder();
			// %02X pads to two digits and prints a negative byte as unsigned, e.g. -1 as FF.
			for (byte b : data) sb.append(String.format("%1$02X", b).toUpperCase());
			return sb.toString();
		}
		
		/**
		 * Unpacks the relevant files of the data.zip inside the given zip into the given folder.
		 * 
		 * @param zipPath Zip to unpack.
		 * @param tempSubDirectory Location of the temporary files folder.
		 * @return Paths of all unpacked files.
		 * @throws UpdateServiceException on failure.
		 */
		private List<Path> unpackZip(Path zipPath, Path tempSubDirectory) throws UpdateServiceException {
			try {
				return unpackZipInternal(zipPath, tempSubDirectory);
			} catch (IOException e) {
				throw new UpdateServiceException(UpdateServiceExceptionType.FILE_OPERATION,
						"Failed to unpack zip", e);
			}
		}
		
		/**
		 * Unpacks the relevant files of the data.zip inside the given zip into the given folder.
		 * 
		 * @param zipPath Zip to unpack.
		 * @param tempSubDirectory Location of the temporary files folder.
		 * @return Paths of all unpacked files.
		 * @throws IOException if an IOException occurs.
		 * @throws UpdateServiceException if something else goes wrong.
		 */
		private List<Path> unpackZipInternal(Path zipPath, Path tempSubDirectory) throws IOException, UpdateServiceException {
			// One 8 MiB buffer, reused for every entry.
			byte[] buffer = new byte[8 * 1024 * 1024];
			List<Path> extractedFilePaths = new ArrayList<>();
			logger.info("Starting unpacking: "+zipPath);
			
			try (ZipFile upperZipFile = new ZipFile(zipPath.toFile())) {
				//get data.zip
				ZipEntry dataEntry = upperZipFile.getEntry("data.zip");
				if (dataEntry == null) throw new UpdateServiceException(UpdateServiceExceptionType.FILE_OPERATION,
						"No data.zip in zip");
				
				//unpack data.zip
				try (ZipInputStream zis = new ZipInputStream(upperZipFile.getInputStream(dataEntry))) {
					ZipEntry zipEntry;
					while ((zipEntry = zis.getNextEntry()) != null) {
						String name = zipEntry.getName().toLowerCase();
						// Keeps only files with an allowed extension whose lower-cased path
						// contains data2/dtcoupdate or data2/dtcostandaloneupdater, or starts with
						// config. For example, "Config/de.properties" is kept and
						// "data2/readme.txt" is not.
						if (zipEntry.isDirectory()
								|| (!name.endsWith(".xml") && !name.endsWith(".upf") &&
										!name.endsWith(".exe") && !name.endsWith(".zip") && !name.endsWith(".properties"))
								|| (!name.contains("data2/DTCOUpdate".toLowerCase()) &&
										!name.contains("data2/DtcoStandaloneUpdater".toLowerCase()) &&
										!name.startsWith("config".toLowerCase())))
							continue;
						
						// Uses the original entry name, so the original case survives on disk.
						Path outputFilePath = tempSubDirectory.resolve(zipEntry.getName());
						
						// skip entries that would end up outside the target folder
						if (!outputFilePath.normalize().startsWith(tempSubDirectory.normalize())) continue;
						
						// create directory
						Files.createDirectories(outputFilePath.getParent());
						
						// write file
						try (OutputStream fos = Files.newOutputStream(outputFilePath, StandardOpenOption.CREATE_NEW)) {
							
							// The output was opened with CREATE_NEW, so a repeated entry name
							// throws and fails the unpack as FILE_OPERATION.
							int len;
							// zis.read returns -1 at the end of the current entry, not of the
							// whole archive.
							while ((len = zis.read(buffer)) > 0) {
								fos.write(buffer, 0, len);
							}
						}
						
						extractedFilePaths.add(outputFilePath);
					}
				}
			}
			
			logger.info("Done unpacking: ");
			for (Path p : extractedFilePaths) logger.info(p.toFile().getName());
			return extractedFilePaths;
		}
		
		@Override
		protected void failed() {
			// Reached for exceptions other than UpdateServiceException, which call() turns into a
			// false result.
			updateMessage(resourceBundle.getString("UNEXPECTED_ERROR"));
			logger.error("Service failed unexpectedly.", getException());
		}

	}
	
	/**
	 * Recursively deletes all files and folders inside
	 * a folder and the folder itself.
	 * @param file Folder.
	 */
	private void deleteDirectory(File file) {
		// A null or missing folder is ignored.
		if (file==null || !file.exists()) {
			return;
		}
		
		logger.info("Deleting: "+file.getAbsolutePath());
		deleteDirectoryRec(file);
	}
	
	/**
	 * Recursively deletes all files and folders inside
	 * a folder and the folder itself.
	 * @param file Folder.
	 */
	private void deleteDirectoryRec(File file) {
		// listFiles returns null for a plain file, which ends the recursion. Children go first
		// because File.delete cannot remove a non-empty folder.
		File[] contents = file.listFiles();
		if (contents != null) {
			for (File f : contents) {
				deleteDirectoryRec(f);
			}
		}
		file.delete();
	}
	
	/**
	 * Exception to indicate that an exception
	 * occurred during the work of the update service.
	 */
	private class UpdateServiceException extends Exception {
		private static final long serialVersionUID = 3988024611227641932L;
		private UpdateServiceExceptionType updateServiceExceptionType;
		
		public UpdateServiceException(UpdateServiceExceptionType updateServiceExceptionType,
				String message, Throwable cause) {
			super(message, cause);
			this.updateServiceExceptionType = updateServiceExceptionType;
		}
		
		public UpdateServiceException(UpdateServiceExceptionType updateServiceExceptionType,
				String message) {
			super(message);
			this.updateServiceExceptionType = updateServiceExceptionType;
		}
		
		private UpdateServiceExceptionType getExceptionType() {
			return updateServiceExceptionType;
		}
	}
	
	/**
	 * Types of exceptions the update service can throw.
	 */
	private enum UpdateServiceExceptionType {
		/**
		 * Each name is part of a translation key, ERRORSTATE.<name>, so renaming one needs a
		 * matching bundle entry.
		 */
		NOT_CONNECTED, CHECK_UPDATE,
		DOWNLOAD_UPDATE, FILE_OPERATION, INSTALLER
		
	}
}
