/*
 * Drives the screen for one update cable. create() loads the FXML and returns a controller whose
 * node the caller places in the UI. Before loading, setData() builds an update service and an
 * upload service around the BranchData. initialize() then binds labels, buttons and the progress
 * bar to both services and starts the update at once. The update service gets this controller as
 * its mediator and can start the upload through startNextService(). The root mediator removes the
 * branch when the user cleans it.
 */
package de.obvovan.adansonia.dtcoupdater.branch;

import de.obvovan.adansonia.dtcoupdate.cable.UpdateCableDevice;
import de.obvovan.adansonia.dtcoupdater.root.RootMediator;
import de.obvovan.adansonia.tools.AbstractController;
import de.obvovan.adansonia.tools.ControllerLoader;
import de.obvovan.adansonia.tools.ControllerLoaderException;

import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.NumberBinding;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

public class BranchController extends AbstractController implements BranchControllerMediator {

	@FXML
	private Label headerLabel;

	@FXML
	private Button startButton;

	@FXML
	private Button stopButton;

	@FXML
	private Button cleanButton;

	@FXML
	private ProgressBar progressBar;

	@FXML
	private Label updateStatusLabel;

	@FXML
	private Label uploadStatusLabel;

	@FXML
	private Label dtcoSerialNumberLabel;

	@FXML
	private Label dtcoSoftwareVersionLabel;

	private BranchData branchData;

	private RootMediator rootMediator;

	private Node node;

	private BranchUpdateService branchUpdateService;

	private BranchUploadService branchUploadService;

	public static BranchController create(BranchData branchData, RootMediator rootMediator, ResourceBundle resourceBundle) throws BranchControllerException {
		Objects.requireNonNull(branchData, "branchData");
		Objects.requireNonNull(rootMediator, "mediator");
		Objects.requireNonNull(resourceBundle, "resourceBundle");

		try {
			Consumer<BranchController> callBeforeLoad = (c) -> {
				c.setData(branchData, rootMediator, resourceBundle);
			};
			ControllerLoader<BranchController> controllerLoader = new ControllerLoader<>(BranchController.class, resourceBundle, callBeforeLoad);
			controllerLoader.load();
			BranchController branchController = controllerLoader.getController();
			// The loaded root node is stored so getNode() can hand it to whoever shows this
			// branch.
			branchController.setNode(controllerLoader.getParent());

			return branchController;
		} catch (ControllerLoaderException e) {
			throw new BranchControllerException("Failed to create", e);
		}
	}

	/*
	 * called before the fxml is loaded, so initialize() finds the data set
	 */
	private void setData(BranchData branchData, RootMediator mediator, ResourceBundle resourceBundle) {
		Objects.requireNonNull(branchData, "branchData");
		Objects.requireNonNull(mediator, "mediator");
		Objects.requireNonNull(resourceBundle, "resourceBundle");

		this.branchData = branchData;
		this.rootMediator = mediator;

		this.branchUpdateService = new BranchUpdateService(branchData, this, resourceBundle);
		// The upload service takes the update service as well as the data, so it must be created
		// second.
		this.branchUploadService = new BranchUploadService(branchData, this.branchUpdateService, resourceBundle);
	}

	public UpdateCableDevice getUpdateCableDevice() {
		return this.branchData.getUpdateCableDevice();
	}

	public Node getNode() {
		return this.node;
	}

	private void setNode(Node node) {
		this.node = node;
	}

	@FXML
	public void initialize() {
		Objects.requireNonNull(this.branchData);

		// The header prefixes the cable's port value with COM; for example, a port value of 3
		// reads COM3.
		this.headerLabel.setText("COM" + this.branchData.getUpdateCableDevice().getComPort());

		// Update and upload status text
		this.updateStatusLabel.textProperty().bind(this.branchUpdateService.messageProperty());
		this.uploadStatusLabel.textProperty().bind(this.branchUploadService.messageProperty());

		// Button activation
		BooleanBinding anyServiceRunning = this.branchUpdateService.runningProperty().or(this.branchUploadService.runningProperty());
		// Start and clean stay disabled while either service runs, so a branch is neither
		// restarted nor removed mid-work. Stop is enabled only while the update service runs,
		// since only that service can be cancelled here.
		this.startButton.disableProperty().bind(anyServiceRunning);
		this.stopButton.disableProperty().bind(this.branchUpdateService.runningProperty().not());
		this.cleanButton.disableProperty().bind(anyServiceRunning);

		// Progress
		NumberBinding anyServiceMaxProgress = Bindings.max(this.branchUpdateService.progressProperty(), this.branchUploadService.progressProperty());
		// The bar shows the larger of the two progress values. For example, with the update at 1.0
		// and the upload at 0.2, it stays full.
		this.progressBar.progressProperty().bind(anyServiceMaxProgress);

		// Button event handling
		this.startButton.setOnAction((e) -> {
			// The upload service is reset to READY so startNextService() can call start() on it
			// again. The update service uses restart() because start() on a Service that has
			// already run throws IllegalStateException.
			this.branchUploadService.reset();
			this.branchUpdateService.restart();
		});
		this.stopButton.setOnAction((e) -> {
			this.branchUpdateService.cancel();
		});
		this.cleanButton.setOnAction((e) -> {
			this.rootMediator.removeBranch(this);
		});

		// Execute service for this branch
		this.branchUpdateService.start();
	}

	@Override
	public void setDtcoSerialNumberLabelText(String text) {
		// JavaFX controls and Service.start() must be used on the FX application thread, so each
		// mediator call routes its work through runOnJfxThread.
		runOnJfxThread(() -> {
			this.dtcoSerialNumberLabel.setText(text);
		});
	}

	@Override
	public void setDtcoSoftwareVersionLabelText(String text) {
		runOnJfxThread(() -> {
			this.dtcoSoftwareVersionLabel.setText(text);
		});
	}

	@Override
	public void startNextService() {
		runOnJfxThread(() -> {
			// start() requires the upload service to be READY, which the start button's reset()
			// restores before each repeated run.
			this.branchUploadService.start();
		});
	}

	@Override
	public RootMediator getRootMediator() {
		return this.rootMediator;
	}
}
