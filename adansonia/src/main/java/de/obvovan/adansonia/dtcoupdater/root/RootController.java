/*
 * Builds the main window's state and keeps one branch per attached update cable. setData must run
 * first: it decrypts and loads the update matrix and certificate data, then the update result
 * list, a backend HTTPS handler and a transport key cache, and it stores the configuration that
 * initialize later reads. initialize shows the user id and update counter, then starts a
 * background polling thread. Each run of that thread turns every free cable into a
 * BranchController and then rescans for cables. The cable lists are shared between that thread and
 * the JavaFX thread, so every access goes through one lock.
 */
package de.obvovan.adansonia.dtcoupdater.root;

import de.obvovan.adansonia.dtcoupdate.Helper;
import de.obvovan.adansonia.dtcoupdate.cable.DtcoUpdateCableHelper;
import de.obvovan.adansonia.dtcoupdate.cable.DtcoUpdateCableHelperException;
import de.obvovan.adansonia.dtcoupdate.cable.UpdateCableDevice;
import de.obvovan.adansonia.dtcoupdate.updatefiles.transportkey.TransportKeyException;
import de.obvovan.adansonia.dtcoupdate.updatefiles.updatecounter.UpdateCounterDownloader;
import de.obvovan.adansonia.dtcoupdate.updatefiles.updatecounter.UpdateCounterException;
import de.obvovan.adansonia.dtcoupdate.updatematrix.UpdateMatrix;
import de.obvovan.adansonia.dtcoupdate.updateresult.UpdateResultList;
import de.obvovan.adansonia.dtcoupdater.Configuration;
import de.obvovan.adansonia.dtcoupdater.Main;
import de.obvovan.adansonia.dtcoupdater.branch.BranchController;
import de.obvovan.adansonia.dtcoupdater.branch.BranchData;
import de.obvovan.adansonia.dtcoupdater.branch.TransportKeyCache;
import de.obvovan.adansonia.dtcoupdater.password.CertificateData;
import de.obvovan.adansonia.httpscommunicator.HttpsHandler;
import de.obvovan.adansonia.httpscommunicator.HttpsHandlerException;
import de.obvovan.adansonia.tools.AbstractController;
import de.obvovan.adansonia.tools.HttpsHandlerFactory;
import de.obvovan.adansonia.tools.SimplestFileEncryption;
import de.obvovan.adansonia.tools.SimplestFileEncryptionException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Branches get this instance as their RootMediator, so they can call back into removeBranch and
 * setUpdateCounter.
 */
public class RootController extends AbstractController implements RootMediator {

    private final Logger logger = LoggerFactory.getLogger(RootController.class);

    @FXML
    private VBox activeProcesses;
    @FXML
    private Label userIdLabel;
    @FXML
    private Label updateCounterLabel;

    private Configuration configuration;
    private DtcoUpdateCableHelper dtcoUpdateCableHelper;
    private UpdateMatrix updateMatrix;
    private CertificateData certificateData;
    private UpdateResultList updateResultList;
    private HttpsHandler httpsHandler;
    private ScheduledExecutorService executor;
    private TransportKeyCache transportKeyCache;

    /**
     * Reentrant because createForNewUpdateCable holds it while calling getFreeUpdateCable, which
     * locks it again.
     */
    private ReentrantLock updateCableLock = new ReentrantLock();
    /**
     * Cables found by the last scan that no branch owns yet; a cable is only ever moved from here
     * into updateCablesInUse.
     */
    private List<UpdateCableDevice> updateCablesAvailable = new ArrayList<>();
    /**
     * Cables owned by a live branch; the list is handed to the cable helper on every scan.
     */
    private List<UpdateCableDevice> updateCablesInUse = new ArrayList<>();
    private List<BranchController> activeBranches = new ArrayList<>();

    /**
     * Each step's failure becomes a RootControllerException, except the transport key cache load,
     * which is only logged.
     */
    public void setData(Configuration configuration) throws RootControllerException {
        Objects.requireNonNull(configuration, "configuration");
        this.configuration = configuration;

        try {
            dtcoUpdateCableHelper = new DtcoUpdateCableHelper();
        } catch (DtcoUpdateCableHelperException e) {
            throw new RootControllerException("Failed to init update cable helper", e);
        }

        // Load update matrix
        try {
            Path filename = configuration.getTransientData2Path().resolve("UpdateMatrix.xml");
            byte[] bytesFile = Files.readAllBytes(filename);
            try {
                SimplestFileEncryption encryptor = new SimplestFileEncryption();
                byte[] bytesFilesDec = encryptor.decrypt(bytesFile);
                String filecontentDecrypted = new String(bytesFilesDec, StandardCharsets.UTF_8);
                updateMatrix = UpdateMatrix.load(filecontentDecrypted);
            } catch (SimplestFileEncryptionException e) {
                if (!Main.DEBUG_MODE) throw e;

                logger.warn("Failed to decrypt updatematrix. Loading plain.");
                logger.debug("Exception was:", e);
                String filecontentRaw = new String(bytesFile, StandardCharsets.UTF_8);
                updateMatrix = UpdateMatrix.load(filecontentRaw);
            }
        } catch (Exception e) {
            throw new RootControllerException("Failed to load update matrix", e);
        }

        // Load certificate data
        try {
            Path filename = configuration.getTransientData1Path().resolve("WorkshopData.xml");
            byte[] bytesFile = Files.readAllBytes(filename);
            try {
                SimplestFileEncryption encryptor = new SimplestFileEncryption();
                byte[] bytesFilesDec = encryptor.decrypt(bytesFile);
                String filecontentDecrypted = new String(bytesFilesDec, StandardCharsets.UTF_8);
                certificateData = CertificateData.load(filecontentDecrypted);
            } catch (SimplestFileEncryptionException e) {
                // Same debug-only plain-text fallback as for the update matrix.
                if (!Main.DEBUG_MODE) throw e;

                logger.info("Failed to decrypt certificate data. Loading plain.");
                logger.debug("Exception was:", e);
                String filecontentRaw = new String(bytesFile, StandardCharsets.UTF_8);
                certificateData = CertificateData.load(filecontentRaw);
            }
        } catch (Exception e) {
            throw new RootControllerException("Failed to load certificate data.", e);
        }

        // Load updateResultList
        updateResultList = UpdateResultList.load(
                configuration.getPermanentDataPath().resolve("updateResultList.v2.xml")
        );

        // Init communication with backend
        try {
            httpsHandler = HttpsHandlerFactory.create(configuration);
        } catch (HttpsHandlerException e) {
            throw new RootControllerException("Failed to connect ot backend", e);
        }

        // Create the transport key cache
        final Path transportKeyCachePath = configuration.getPermanentDataPath().resolve("transportKeyCache");
        transportKeyCache = new TransportKeyCache(transportKeyCachePath);
        try {
            // A failed load leaves the cache as constructed, so startup continues without cached
            // keys.
            transportKeyCache.load();
        } catch (TransportKeyCache.TransportKeyCacheException e) {
            logger.warn("Failed to load transport key cache from file.", e);
        }
    }

    /**
     * Replaces the available list with a fresh scan; on a helper failure the old list is kept and
     * the lock is released before returning.
     */
    private void checkForUpdateCables() {
        List<UpdateCableDevice> updateCablesAvailableTmp;
        updateCableLock.lock();
        try {
            updateCablesAvailableTmp = dtcoUpdateCableHelper.getAllUpdateCables(updateCablesInUse);
        } catch (DtcoUpdateCableHelperException e) {
            logger.warn("Failed to fetch cable list", e);
            updateCableLock.unlock();
            return;
        }

        // Contents are replaced in place, not the list object, so every access still goes through
        // the same lock-guarded instance.
        updateCablesAvailable.clear();
        updateCablesAvailable.addAll(updateCablesAvailableTmp);
        updateCableLock.unlock();
    }

    @FXML
    public void initialize() {
        logger.info("Init Root");
        // Uses configuration, so setData must already have run or this throws a
        // NullPointerException.
        userIdLabel.setText(configuration.getUserId());

        // Downloads over the network on the calling thread; any failure shows "?" via the value
        // -1.
        updateUpdateCounter();

        // A single thread means polling runs never overlap.
        executor = Executors.newSingleThreadScheduledExecutor(new Helper.DaemonThreadFactory());
        // First run after 3 s, then every 5 s. Branches are created from the previous scan before
        // rescanning, so a newly plugged cable gets its branch on the following tick, up to 5 s
        // later.
        executor.scheduleAtFixedRate(() -> {
            while (createForNewUpdateCable());

            try {
                checkForUpdateCables();
            } catch (Throwable e) {
                logger.warn("Failed fetching thread.", e);
            }
        }, 3, 5, TimeUnit.SECONDS);
    }

    private void updateUpdateCounter() {
        try {
            // Failures fall back to -1, which setUpdateCounter shows as "?".
            Integer updateCounter = new UpdateCounterDownloader(httpsHandler, configuration.getUserId()).download();
            setUpdateCounter(updateCounter);
        } catch (UpdateCounterException | TransportKeyException e) {
            logger.warn("Failed to get update counter.", e);
            setUpdateCounter(-1);
        }
    }

    /**
     * Takes the oldest available cable; the caller must record it as in use.
     */
    private Optional<UpdateCableDevice> getFreeUpdateCable() {
        updateCableLock.lock();
        if (updateCablesAvailable.size() == 0) {
            updateCableLock.unlock();
            return Optional.empty();
        } else {
            UpdateCableDevice upd = updateCablesAvailable.remove(0);
            updateCableLock.unlock();
            return Optional.of(upd);
        }
    }

    // Returns true on successful new update cable
    private boolean createForNewUpdateCable() {
        // Held across both the removal from available and the add to in-use, so a concurrent scan
        // never sees the cable in neither list and reports it as free again.
        updateCableLock.lock();
        final Optional<UpdateCableDevice> updateCableDevice = getFreeUpdateCable();
        if (!updateCableDevice.isPresent()) {
            // getFreeUpdateCable already released its own hold, so this one unlock fully frees the
            // lock.
            updateCableLock.unlock();
            return false;
        }

        updateCablesInUse.add(updateCableDevice.get());

        logger.info("New branch");
        BranchData branchData = new BranchData(configuration, updateMatrix, updateCableDevice.get(),
                certificateData, updateResultList, transportKeyCache);
        try {
            // Passes this controller as the mediator that the branch later calls removeBranch on.
            BranchController branchController = BranchController.create(branchData, this, resourceBundle);
            activeBranches.add(branchController);

            // The polling thread must not touch the scene graph, so the node is added on the
            // JavaFX thread.
            Platform.runLater(() -> {
                activeProcesses.getChildren().add(branchController.getNode());
                logger.info("Spawned new branch for COM" + branchData.getUpdateCableDevice().getComPort());
            });
        } catch (Exception e) {
            logger.warn("Failed to load BranchCtonroller", e);
            // The cable is not put back into the available list; it returns only if a later scan
            // reports it again.
            updateCablesInUse.remove(updateCableDevice.get());
            return false;
        } finally {
            updateCableLock.unlock();
        }

        return true;
    }

    @Override
    public void removeBranch(BranchController branchController) {
        activeProcesses.getChildren().remove(branchController.getNode());
        // Runs on the JavaFX thread while the polling thread may change the same lists.
        updateCableLock.lock();
        try {
            activeBranches.remove(branchController);
            // Dropping the cable from in-use makes it eligible for a new branch after the next
            // scan.
            updateCablesInUse.remove(branchController.getUpdateCableDevice());
        } finally {
            updateCableLock.unlock();
        }
    }

    @Override
    public void setUpdateCounter(Integer counter) {
        Objects.requireNonNull(counter, "counter");
        runOnJfxThread(() -> {
            // Negative values, for example the -1 from a failed download, show "?" instead of a
            // number.
            if (counter >= 0) {
                updateCounterLabel.setText(counter.toString());
            } else {
                updateCounterLabel.setText("?");
            }
        });
    }
}
