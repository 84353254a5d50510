/*
 * Main window controller that starts one update branch per free update cable. setData must run
 * before initialize, because initialize reads the configuration. setData builds the cable helper,
 * loads the update matrix and certificate data (decrypting them, or falling back to plain text),
 * loads the result list and checks the HTTPS backend. initialize starts a daemon scheduler that,
 * on each tick, first turns free cables into branches and then rescans for cables. The available
 * list and the in-use list are shared by the scheduler thread and the JavaFX thread, and
 * updateCableLock guards both.
 */
package de.obvovan.adansonia.dtcoupdater.root;

import de.obvovan.adansonia.dtcoupdate.Helper;
import de.obvovan.adansonia.dtcoupdate.cable.DtcoUpdateCableHelper;
import de.obvovan.adansonia.dtcoupdate.cable.DtcoUpdateCableHelperException;
import de.obvovan.adansonia.dtcoupdate.cable.UpdateCableDevice;
import de.obvovan.adansonia.dtcoupdate.updatematrix.UpdateMatrix;
import de.obvovan.adansonia.dtcoupdate.updateresult.UpdateResultList;
import de.obvovan.adansonia.dtcoupdater.Configuration;
import de.obvovan.adansonia.dtcoupdater.branch.BranchController;
import de.obvovan.adansonia.dtcoupdater.branch.BranchData;
import de.obvovan.adansonia.dtcoupdater.password.CertificateData;
import de.obvovan.adansonia.httpscommunicator.HttpsHandler;
import de.obvovan.adansonia.tools.AbstractController;
import de.obvovan.adansonia.tools.SimplestFileEncryption;
import de.obvovan.adansonia.tools.SimplestFileEncryptionException;

import java.io.IOException;
import java.net.URISyntaxException;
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

public class RootController extends AbstractController implements RootMediator {

	private final Logger logger = LoggerFactory.getLogger(RootController.class);

	@FXML
	private VBox activeProcesses;

	@FXML
	private Label userIdLabel;

	private Configuration configuration;

	private DtcoUpdateCableHelper dtcoUpdateCableHelper;
	private UpdateMatrix updateMatrix;
	private CertificateData certificateData;
	private UpdateResultList updateResultList;
	private HttpsHandler httpsHandler;

	private ScheduledExecutorService executor;

	/**
	 * This lock must be reentrant: createForNewUpdateCable holds it while calling
	 * getFreeUpdateCable, which locks it again.
	 */
	private ReentrantLock updateCableLock = new ReentrantLock();
	/**
	 * These are the cables from the last scan that have no branch yet. Cables with a branch move
	 * to updateCablesInUse, which is handed to each scan.
	 */
	private List<UpdateCableDevice> updateCablesAvailable = new ArrayList<>();
	private List<UpdateCableDevice> updateCablesInUse = new ArrayList<>();

	private List<BranchController> activeBranches = new ArrayList<>();

	public void setData(Configuration configuration) throws RootControllerException {

		Objects.requireNonNull(configuration, "configuration");
		this.configuration = configuration;

		try {
			this.dtcoUpdateCableHelper = new DtcoUpdateCableHelper();
		} catch (DtcoUpdateCableHelperException e) {
			throw new RootControllerException("Failed to init update cable helper", e);
		}

		try {
			Path filename = configuration.getTransientDataPath().resolve("UpdateMatrix.xml");
			byte[] bytesFile = Files.readAllBytes(filename);
			String filecontent = new String(bytesFile, StandardCharsets.UTF_8);
			// If decryption fails, the raw bytes read as UTF-8 are kept, so both encrypted and
			// plain files load.
			try {
				SimplestFileEncryption encryptor = new SimplestFileEncryption();
				byte[] bytesFilesDec = encryptor.decrypt(bytesFile);
				filecontent = new String(bytesFilesDec, StandardCharsets.UTF_8);
			} catch (SimplestFileEncryptionException e2) {
				logger.warn("Failed to decrypt updatematrix. Loading plain.", e2);
			}
			updateMatrix = UpdateMatrix.load(filecontent);
		} catch (Exception e) {
			throw new RootControllerException("Failed to load update matrix", e);
		}

		try {
			Path filename = configuration.getTransientDataPath().resolve(CertificateData.FILENAME);
			byte[] bytesFile = Files.readAllBytes(filename);
			String filecontent = new String(bytesFile, StandardCharsets.UTF_8);
			try {
				SimplestFileEncryption encryptor = new SimplestFileEncryption();
				byte[] bytesFilesDec = encryptor.decrypt(bytesFile);
				filecontent = new String(bytesFilesDec, StandardCharsets.UTF_8);
			} catch (SimplestFileEncryptionException e2) {
				logger.warn("Failed to decrypt certificate data. Loading plain.", e2);
			}
			certificateData = CertificateData.load(filecontent);
		} catch (Exception e) {
			throw new RootControllerException("Failed to load certificate data", e);
		}

		updateResultList = UpdateResultList
				.load(configuration.getPermanentDataPath().resolve("updateResultList.xml"));

		httpsHandler = new HttpsHandler(configuration.getWorkshopReportUrl(), "data=");
		try {
			// The return value is ignored; only an exception from the check makes setData fail.
			httpsHandler.isConnected();
		} catch (IOException | URISyntaxException e) {
			throw new RootControllerException("Failed to connect ot backend", e);
		}

	}

	/**
	 * On success, replaces the available list wholesale with the scan result. If the scan fails,
	 * the previous list stays. The lock is released on both paths.
	 */
	private void checkForUpdateCables() {
		updateCableLock.lock();
		List<UpdateCableDevice> updateCablesAvailableTmp;
		try {
			updateCablesAvailableTmp = dtcoUpdateCableHelper.getAllUpdateCables(updateCablesInUse);
		} catch (DtcoUpdateCableHelperException e) {
			logger.warn("Failed to to fetch cable list", e);
			updateCableLock.unlock();
			return;
		}
		updateCablesAvailable.clear();
		updateCablesAvailable.addAll(updateCablesAvailableTmp);
		updateCableLock.unlock();
	}

	@FXML
	public void initialize() {
		logger.info("Init Root");

		userIdLabel.setText(configuration.getUserId());

		executor = Executors.newSingleThreadScheduledExecutor(new Helper.DaemonThreadFactory());
		// Starts 3 s after initialize and repeats every 5 s. Each tick drains the free cables
		// first, then rescans, so a newly found cable gets its branch on the following tick. Only
		// the scan is wrapped in a catch.
		executor.scheduleAtFixedRate(() -> {
			while (createForNewUpdateCable()) {
				// Nothing
			}
			try {
				checkForUpdateCables();
			} catch (Throwable e) {
				logger.warn("Failed fetching thread.", e);
			}
		}, 3, 5, TimeUnit.SECONDS);
	}

	private Optional<UpdateCableDevice> getFreeUpdateCable() {
		updateCableLock.lock();
		if (updateCablesAvailable.size() == 0) {
			updateCableLock.unlock();
			return Optional.empty();
		}

		// Hands out cables in the order the scan listed them.
		UpdateCableDevice upd = updateCablesAvailable.remove(0);
		updateCableLock.unlock();
		return Optional.of(upd);
	}

	private boolean createForNewUpdateCable() {
		updateCableLock.lock();
		Optional<UpdateCableDevice> updateCableDevice = getFreeUpdateCable();
		if (!updateCableDevice.isPresent()) {
			updateCableLock.unlock();
			return false;
		}

		// The cable is marked in use before its branch is built. If building fails, the mark is
		// removed and false ends this tick's draining. The cable is not put back into the
		// available list; only a later scan can list it again.
		updateCablesInUse.add(updateCableDevice.get());

		logger.info("New branch");
		BranchData branchData = new BranchData(configuration, updateMatrix, updateCableDevice.get(), certificateData,
				updateResultList, httpsHandler);
		try {
			final BranchController branchController = BranchController.create(branchData, this, resourceBundle);
			activeBranches.add(branchController);
			// This code runs on the scheduler thread, so the view is changed via Platform.runLater
			// on the JavaFX thread.
			Platform.runLater(() -> {
				activeProcesses.getChildren().add(branchController.getNode());
				logger.info("Spawned new branch for COM" + branchData.getUpdateCableDevice().getComPort());
			});
		} catch (Exception e) {
			logger.warn("Failed to load BranchCtonroller", e);
			updateCablesInUse.remove(updateCableDevice.get());
			return false;
		} finally {
			// Releases the lock on both the success path and the failure path; the empty-cable
			// path above releases it itself.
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
			updateCablesInUse.remove(branchController.getUpdateCableDevice());
		} finally {
			updateCableLock.unlock();
		}
	}

}
