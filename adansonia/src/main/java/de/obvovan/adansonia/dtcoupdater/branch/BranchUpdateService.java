/*
 * Runs a DTCO update over a serial COM port as a JavaFX Service, creating a fresh task each time
 * the service starts. Each task opens an UpdateRs232 session and runs two workers on its own
 * two-thread pool. One worker pumps device messages and publishes serial number, software version
 * and progress through atomics. The other waits for serial and version, then loads the update
 * matrix entry, certificate, password, UPF files and transport key and injects them into the same
 * Update object. The task thread polls both futures once a second, maps their outcome to a
 * localized message, records an UpdateResult once a serial was seen, and finally asks the branch
 * mediator to start the next service.
 */
package de.obvovan.adansonia.dtcoupdater.branch;

import de.obvovan.adansonia.dtcoupdate.DtcoUpdateException;
import de.obvovan.adansonia.dtcoupdate.Helper;
import de.obvovan.adansonia.dtcoupdate.protocol.Update;
import de.obvovan.adansonia.dtcoupdate.protocol.UpdateRs232;
import de.obvovan.adansonia.dtcoupdate.protocol.UpdateStatus;
import de.obvovan.adansonia.dtcoupdate.updatefiles.UpdateFilesException;
import de.obvovan.adansonia.dtcoupdate.updatefiles.UpfCollection;
import de.obvovan.adansonia.dtcoupdate.updatefiles.certificate.Certificate;
import de.obvovan.adansonia.dtcoupdate.updatefiles.certificate.CertificateException;
import de.obvovan.adansonia.dtcoupdate.updatefiles.certificate.CryptoHelper;
import de.obvovan.adansonia.dtcoupdate.updatefiles.transportkey.TransportKey;
import de.obvovan.adansonia.dtcoupdate.updatefiles.transportkey.TransportKeyDownloader;
import de.obvovan.adansonia.dtcoupdate.updatefiles.transportkey.TransportKeyException;
import de.obvovan.adansonia.dtcoupdate.updatefiles.transportkey.TransportKeyLocal;
import de.obvovan.adansonia.dtcoupdate.updatematrix.UpdateMatrix;
import de.obvovan.adansonia.dtcoupdate.updatematrix.UpdateMatrix.UpdateMatrixEntry;
import de.obvovan.adansonia.dtcoupdate.updateresult.UpdateResult;
import de.obvovan.adansonia.dtcoupdater.VersionHelper;
import de.obvovan.adansonia.dtcoupdater.resourcebundle.ResourceBundlePrefixWrapper;
import de.obvovan.adansonia.httpscommunicator.HttpsHandler;
import de.obvovan.adansonia.tools.HttpsHandlerFactory;
import de.obvovan.tools.datatypes.Tuple;

import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * JavaFX Service that drives the update for one branch and exposes the last run's result through
 * BranchUpdateServiceMediator.
 */
class BranchUpdateService extends Service<Void> implements BranchUpdateServiceMediator {
    private final Logger logger = LoggerFactory.getLogger(BranchUpdateService.class);

    /**
     * Every key used here, such as WAIT or SUCCESS, is looked up through a
     * ResourceBundlePrefixWrapper built with the prefix UPDATESERVICE.
     */
    private ResourceBundle resourceBundle;

    private BranchData branchData;
    private BranchControllerMediator branchMediator;

    /**
     * Kept on the service rather than on the task, so it survives restarts: only the first run
     * that finishes its sleep waits three seconds before connecting.
     */
    private Boolean firstRun = true;
    /**
     * Reset to null at the start of every run and set only when that run saw a non-zero serial, so
     * it never carries over a previous device's result.
     */
    private UpdateResult updateResult = null;

    BranchUpdateService(final BranchData branchData, final BranchControllerMediator branchMediator, final ResourceBundle resourceBundle) {
        this.branchData = branchData;
        this.branchMediator = branchMediator;

        // Create wrapper
        this.resourceBundle = new ResourceBundlePrefixWrapper(resourceBundle, "UPDATESERVICE.");
    }

    @Override
    protected Task<Void> createTask() {
        // A Service needs a new Task for every start, so each run also gets its own executor and
        // Update object.
        return new BranchUpdateTask();
    }

    private class BranchUpdateTask extends Task<Void> {
        /**
         * Exactly two threads, one per worker submitted in runUpdate; the pool is created per task
         * and shut down when runUpdate ends.
         */
        private ExecutorService executor = Executors.newFixedThreadPool(2, new Helper.DaemonThreadFactory());

        /**
         * Created in call before runInternal and shared by both workers: performUpdate drives the
         * communication while parseAndInjectUpdateFiles sets the certificate, password, UPF files
         * and transport key on it.
         */
        private Update update;

        @Override
        protected Void call() throws Exception {
            try {
                // Tags this thread's log lines with the COM port; the finally block resets the key
                // to an empty string so a later run on the same thread does not log a stale port.
                MDC.put("COM", branchData.getUpdateCableDevice().getComPort().toString());
                logger.info("Starting");

                // print out versions
                logger.info("-----");
                logger.info("System Time: " + Instant.now().toString());
                logger.info("SoftwareVersion: " + VersionHelper.getVersion());
                logger.info("CommitHash: " + VersionHelper.getCommitHash());
                logger.info("-----");

                // Clears the previous result and resets both labels before any device data
                // arrives.
                updateResult = null;
                branchMediator.setDtcoSerialNumberLabelText(resourceBundle.getString("UNKNOWN"));
                branchMediator.setDtcoSoftwareVersionLabelText(resourceBundle.getString("UNKNOWN"));

                update = new UpdateRs232(branchData.getUpdateCableDevice().getComPort(), null);
                runInternal();
            } catch (Exception e) {
                logger.error("Service failed internally.", e);
                // Every Exception from setup or runInternal ends here, so the Task still completes
                // normally and failed() does not run for these cases.
                updateMessage(resourceBundle.getString("INTERNAL_ERROR"));
            } finally {
                MDC.put("COM", "");
            }
            return null;
        }

        private void runInternal() {
            // Shown during the optional start delay, before the workers are submitted.
            updateMessage(resourceBundle.getString("WAIT"));

            try {
                if (firstRun) {
                    // If this sleep is interrupted, the exception is caught below, firstRun stays
                    // true and the next run waits again.
                    Thread.sleep(3000);
                    firstRun = false;
                }
            } catch (InterruptedException e) {
                logger.debug("Interrupted", e);
            }

            try {
                runUpdate();
            } finally {
                // Placed in a finally block so the next service is started even when runUpdate
                // throws a runtime exception.
                branchMediator.startNextService();
            }
        }

        @Override
        protected void failed() {
            // Reached only when call itself throws; because call catches every Exception, in
            // practice this covers Errors.
            updateMessage(resourceBundle.getString("UNEXPECTED_ERROR"));
            logger.error("Service failed unexpectedly.", getException());
        }

        @Override
        protected void cancelled() {
            // Only logs; the polling loop in runUpdate checks isCancelled itself and stops the
            // workers.
            logger.info("Canelled");
        }

        private void runUpdate() {
            logger.info("Starting update");
            // A value of 0 means not yet received; a device reporting serial or version 0 cannot
            // be told apart from an unknown value.
            final AtomicInteger serialAtomic = new AtomicInteger(0);
            final AtomicInteger swVersionAtomic = new AtomicInteger(0);
            final AtomicReference<Double> updateProgress = new AtomicReference<>(0D);

            // Both workers start together; the file worker spins until performUpdate has published
            // a non-zero serial and version.
            final Future<Boolean> updateFilesFuture = executor.submit(() -> parseAndInjectUpdateFiles(serialAtomic, swVersionAtomic));
            final Future<UpdateStatus> updateDtcoFuture = executor.submit(() -> performUpdate(serialAtomic, swVersionAtomic, updateProgress));

            updateMessage(resourceBundle.getString("READY"));
            boolean updateSuccessful = false;
            while (true) {
                try {
                    // set update progress
                    if (!updateProgress.get().equals(0D)) {
                        // Progress is pushed only once it is non-zero, as a fraction of 1, so the
                        // bar stays indeterminate until the device reports progress.
                        updateProgress(updateProgress.get(), 1);
                    }
                    // set message if updating is in progress and dtco serial number is already known
                    if (!updateDtcoFuture.isDone() && serialAtomic.get() != 0) {
                        updateMessage(resourceBundle.getString("UPDATING"));
                    }
                    // on dtco end before serial number has been received
                    if (updateDtcoFuture.isDone() && serialAtomic.get() == 0) {
                        logger.error("Failed before serial number.");
                        updateMessage(resourceBundle.getString("COMMUNICATION_START_ERROR"));
                        break;
                        // if getting update files fails
                    } else if (updateFilesFuture.isDone() && !updateFilesFuture.get()) {
                        logger.error("updateFilesFuture returned with false");
                        updateMessage(resourceBundle.getString("FILE_RETRIEVAL_ERROR"));
                        break;
                        // if all is fine the update of dtco and file injection, or the dtco ended
                        // without a version, so the file task can never start injecting
                    } else if (updateDtcoFuture.isDone() && (updateFilesFuture.isDone() || swVersionAtomic.get() == 0)) {
                        // The outcome is read from the Update object, not from updateDtcoFuture's
                        // value; for example device done with version 0 while the file worker
                        // still spins still ends here with that status.
                        UpdateStatus updateStatus = update.getUpdateStatus();
                        if (updateStatus == UpdateStatus.SWDOWNLOADSUCCESS) {
                            updateSuccessful = true;
                            logger.error("Success");
                            updateMessage(resourceBundle.getString("SUCCESS"));
                        } else {
                            logger.error("Failed update with status: " + updateStatus);
                            updateMessage(resourceBundle.getString("FAILED"));
                        }
                        break;
                        // no state reached, wait a bit and continue
                    } else {
                        // One-second poll interval between checks of the two futures.
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    logger.debug("Interrupted", e);
                    updateMessage(resourceBundle.getString("INTERRUPT"));
                    break;
                } catch (Exception e) {
                    logger.error("Error while waiting for results", e);
                    updateMessage(resourceBundle.getString("WAITING_ERROR"));
                    break;
                }

                // return possibility
                if (isCancelled()) {
                    logger.info("Cancelled by user");
                    updateMessage(resourceBundle.getString("CANCELLED"));
                    break;
                }
            }

            // Cancelling the futures interrupts whichever task is still running. The file task
            // also stops on that interrupt, so it does not keep spinning after a device failure.
            updateFilesFuture.cancel(true);
            updateDtcoFuture.cancel(true);
            // Each run has its own pool; its threads end once both tasks have returned.
            executor.shutdown();

            // Copied after the workers are cancelled; performUpdate stored only the short value of
            // the version, so the cast here does not lose anything it set.
            final Integer serial = serialAtomic.get();
            final Short swVersion = (short) swVersionAtomic.get();

            // With no serial, updateResult stays null from the reset in call.
            if (serial != 0) {
                updateResult = new UpdateResult(serial, swVersion, updateSuccessful);
                logger.info(updateResult.toString());
            }

            logger.info("Update routine finished.");
        }

        /**
         * Reads messages until receiveMessage returns false or the task is cancelled, copying
         * progress, serial and version into the shared atomics after each message. On an exception
         * it shows a communication error and aborts the session; in every case it then tries to
         * close it. The returned status is not read by runUpdate, which asks the Update object
         * directly.
         */
        private UpdateStatus performUpdate(final AtomicInteger serialAtomic, final AtomicInteger swVersionAtomic, final AtomicReference<Double> updateProgress) {
            try {
                // open
                update.open();
                // loop
                boolean isOk = false;
                do {
                    // Passes the task's current cancel state into each receive call.
                    isOk = update.receiveMessage(isCancelled());

                    // check for progress
                    updateProgress.set(update.getUpdateProgress());

                    // check if serial number is available
                    if (update.getTachoSerial() != null) {
                        // Overwritten after every message while the device reports a serial, so
                        // the atomic holds the latest value.
                        serialAtomic.set(update.getTachoSerial());
                    }

                    // check for sw version
                    if (update.getTachoSoftwareVersion() != null) {
                        // Narrowed to a short before storing, matching the short cast used by the
                        // readers.
                        swVersionAtomic.set(update.getTachoSoftwareVersion().shortValue());
                    }
                } while (isOk && !isCancelled());
            } catch (Exception e) {
                logger.error("Failed update communication", e);
                updateMessage(resourceBundle.getString("COMMUNICATION_ERROR"));
                // Abort runs before the close in the finally block.
                update.abort();
            } finally {
                try {
                    if (update != null) {
                        update.close();
                    }
                } catch (DtcoUpdateException e) {
                    // Close failures are only logged at debug level and do not change the returned
                    // status.
                    logger.debug("Failed to close update object", e);
                }
            }

            return update.getUpdateStatus();
        }

        private boolean parseAndInjectUpdateFiles(AtomicInteger serialAtomic, final AtomicInteger swVersionAtomic) {
            // Busy-waits without sleeping until both serial and version are non-zero. If the task
            // is cancelled or its future interrupted first, this returns true even though nothing
            // was injected.
            while (!isCancelled() && !Thread.currentThread().isInterrupted()) {
                // Both values must be non-zero before any file is loaded, because the matrix
                // lookup needs the version and the transport key needs the serial.
                if ((serialAtomic.get() != 0) && (swVersionAtomic.get() != 0)) {
                    logger.info("Injecting update files");
                    try {
                        // Get parameters
                        final Short swVersion = (short) swVersionAtomic.get();
                        final Integer serial = serialAtomic.get();
                        final String dtcoSoftwareVersion = Helper.convertDtcoVersionToString(swVersion);

                        // update ui
                        branchMediator.setDtcoSerialNumberLabelText(Integer.toString(serial));
                        branchMediator.setDtcoSoftwareVersionLabelText(dtcoSoftwareVersion);

                        // prepare files
                        final UpdateMatrixEntry updateMatrixEntry = loadUpdateMatrix(swVersion);
                        final Certificate certificate = loadCertificate(updateMatrixEntry);
                        final String certificatePassword = loadCertificatePassword(updateMatrixEntry);

                        // check password
                        final boolean validPass = checkCertificatePassword(certificate, certificatePassword);
                        // A wrong password stops injection before any UPF file or transport key is
                        // loaded or set.
                        if (validPass) {
                            update.setCertificate(certificate);
                            update.setPassword(certificatePassword);
                        } else {
                            throw new UpdateFilesException("Wrong certificatePassword");
                        }

                        final UpfCollection upfCollection = loadUpf(updateMatrixEntry);

                        // Only UPF files present in the collection are set; a missing one leaves
                        // the Update object's value unchanged.
                        if (upfCollection.getSwumUpfFile().isPresent()) {
                            update.setSwumUpfFile(upfCollection.getSwumUpfFile().get());
                        }
                        if (upfCollection.getBaseUpfFile().isPresent()) {
                            update.setBaseUpfFile(upfCollection.getBaseUpfFile().get());
                        }

                        final TransportKey transportKey = loadTransportKey(serial, swVersion);
                        update.setTransportKey(transportKey);
                        logger.info("Update files injected");
                    } catch (Exception e) {
                        logger.error("Failed to load update files.", e);
                        return false;
                    }
                    // Leaves the wait loop after one successful injection so the method returns
                    // true.
                    break;
                }
            }
            return true;
        }

        /**
         * Looks up the entry for the device's software version and throws if the matrix has none,
         * logging the version in its string form.
         */
        private UpdateMatrixEntry loadUpdateMatrix(final Short swVersion) throws DtcoUpdateException {
            logger.info("Loading updateMatrix");
            final UpdateMatrix updateMatrix = branchData.getUpdateMatrix();
            final Optional<UpdateMatrixEntry> updateMatrixEntryOpt = updateMatrix.checkUpdateMatrix(swVersion);
            if (!updateMatrixEntryOpt.isPresent()) {
                final String dtcoSoftwareVersion = Helper.convertDtcoVersionToString(swVersion);
                logger.info("No entry in update matrix for version: " + dtcoSoftwareVersion);
                throw new DtcoUpdateException("No entry in update matrix for version: " + dtcoSoftwareVersion);
            }
            logger.info("Loading updateMatrix done");

            return updateMatrixEntryOpt.get();
        }

        /**
         * Loads the certificate bytes named by the matrix entry from the branch's certificate
         * data; only CertificateException is wrapped, other exceptions pass through unchanged.
         */
        private Certificate loadCertificate(final UpdateMatrixEntry updateMatrixEntry) throws DtcoUpdateException {
            logger.info("Loading certificate");
            final String certificateFileName = updateMatrixEntry.getCertFileName();
            final Certificate certificate;
            try {
                final byte[] certFileBytes = branchData.getCertificateData().getCertificateFileForFilename(certificateFileName);
                certificate = Certificate.create(certFileBytes);
            } catch (CertificateException e) {
                logger.error("Failed to load certificate: " + certificateFileName, e);
                throw new DtcoUpdateException("Failed to load certificate: " + certificateFileName, e);
            }
            logger.info("Loading certificate done");

            return certificate;
        }

        /**
         * The password is stored encrypted per certificate file name and decrypted with
         * CryptoHelper; a DtcoUpdateException is logged and rethrown with the file name added.
         */
        private String loadCertificatePassword(final UpdateMatrixEntry updateMatrixEntry) throws DtcoUpdateException {
            logger.info("Loading certificate password");
            final String certificateFileName = updateMatrixEntry.getCertFileName();
            final String certificatePassword;
            try {
                //  load password
                String passwordStringEncrypted = branchData.getCertificateData().getPasswordForFilename(certificateFileName);
                certificatePassword = CryptoHelper.decryptPassword(passwordStringEncrypted);
            } catch (DtcoUpdateException e) {
                logger.error("No password for certificate: " + certificateFileName, e);
                throw new DtcoUpdateException("No password for certificate: " + certificateFileName, e);
            }
            logger.info("Loading certificate password done");

            return certificatePassword;
        }

        /**
         * Passes the password to the certificate's doAuthentication and validates the returned
         * bytes; a mismatch yields false, while security exceptions propagate to the caller.
         */
        private boolean checkCertificatePassword(final Certificate cert, final String pass) throws UpdateFilesException, GeneralSecurityException {
            final byte[] decryptedFile = cert.doAuthentication(pass);
            return cert.validateDecryptedData(decryptedFile);
        }

        private UpfCollection loadUpf(final UpdateMatrixEntry updateMatrixEntry) throws DtcoUpdateException {
            logger.info("Loading upf");
            final Path dataDirectory = branchData.getConfiguration().getTransientData2Path();
            // The UPF path is the matrix entry's update file name resolved against the transient
            // data directory.
            final Path upfPath = dataDirectory.resolve(updateMatrixEntry.getUpdateFileName());
            final UpfCollection upfCollection = new UpfCollection(upfPath);
            logger.info("Loading upf done");

            return upfCollection;
        }

        /**
         * Tries three sources in order: the cache keyed by serial, a transport.key file in the
         * transient data directory, then a server download. Errors reading the local file are only
         * logged as warnings and fall through to the download. Whatever key is found is added to
         * the cache, including one that already came from the cache.
         */
        private TransportKey loadTransportKey(final Integer serial, final Short swVersion) throws DtcoUpdateException {
            logger.info("Loading transport key");
            final Path dataDirectory = branchData.getConfiguration().getTransientData2Path();

            TransportKey transportKey = null;
            // Get from cache
            final Optional<TransportKey> transportKeyCached = branchData.getTransportKeyCache().getTransportKey(serial);
            if (transportKeyCached.isPresent()) {
                logger.info("TransportKey in cache");
                transportKey = transportKeyCached.get();
            } else {
                logger.info("TransportKey not in cache");
            }

            // Get from local file
            if (transportKey == null) {
                final Path transportKeyPath = dataDirectory.resolve("transport.key");

                final TransportKeyLocal transportKeyReader = new TransportKeyLocal(transportKeyPath);
                try {
                    final Optional<TransportKey> transportKeyLocal = transportKeyReader.getTransportKeyFromFile(serial);
                    if (transportKeyLocal.isPresent()) {
                        logger.info("Local TransportKey loaded");
                        transportKey = transportKeyLocal.get();
                    } else {
                        logger.info("No local TransportKey.");
                    }
                } catch (TransportKeyException e) {
                    logger.warn("Error trying to find transport key locally", e);
                }
            }

            // Get from server
            if (transportKey == null) {
                transportKey = downloadTransportKey(serial, swVersion);
            }

            // Guards against the downloader returning a tuple whose key is null.
            if (transportKey == null) {
                logger.error("Failed to download transport key");
                throw new DtcoUpdateException("Failed to download transport key");
            }

            // Put in cache
            branchData.getTransportKeyCache().addTransportKey(transportKey);
            logger.info("Loading transport key done");
            return transportKey;
        }

        /**
         * Builds an HTTPS handler from the branch configuration and downloads the key for this
         * serial and version with the configured user id. An optional counter returned with the
         * key is passed to the root mediator. Any exception, including from the mediator call, is
         * wrapped in a DtcoUpdateException.
         */
        private TransportKey downloadTransportKey(final int serial, final Short swVersion) throws DtcoUpdateException {
            // Create HttpsHandler for transport key
            try {
                final HttpsHandler httpsHandler = HttpsHandlerFactory.create(branchData.getConfiguration());
                final TransportKeyDownloader downloader = new TransportKeyDownloader(httpsHandler, branchData.getConfiguration().getUserId());
                final Tuple<TransportKey, Optional<Integer>> tuple = downloader.downloadTransportKey(serial, swVersion);

                final Optional<Integer> counter = tuple.getY();
                if (counter.isPresent()) {
                    // TODO here is a dependency to parent
                    branchMediator.getRootMediator().setUpdateCounter(counter.get());
                }

                return tuple.getX();
            } catch (Exception e) {
                throw new DtcoUpdateException("Failed to download transport key", e);
            }
        }

    }

    @Override
    public UpdateResult getUpdateResult() {
        return updateResult;
    }
}
