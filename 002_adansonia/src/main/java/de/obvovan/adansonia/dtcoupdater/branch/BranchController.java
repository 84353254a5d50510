package de.obvovan.adansonia.dtcoupdater.branch;

import de.obvovan.adansonia.dtcoupdate.cable.UpdateCableDevice;
import de.obvovan.adansonia.dtcoupdater.root.RootMediator;
import de.obvovan.adansonia.tools.AbstractController;
import de.obvovan.adansonia.tools.ControllerLoader;
import de.obvovan.adansonia.tools.ControllerLoaderException;

import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.NumberBinding;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

/**
 * Manages the view of one update cable. create loads the FXML through ControllerLoader, injects
 * the branch data and keeps the loaded root node. initialize needs that data, and the consumer
 * passed to the loader supplies it. The controller chains two background services: the update
 * service starts in initialize, and its startNextService callback resets it and starts the upload
 * service. The three buttons' enabled states are bound to the services' running flags. Callbacks
 * from the services are moved onto the JavaFX thread.
 */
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
    private RootMediator mediator;
    private Node node;

    private BranchUpdateService branchUpdateService;
    private BranchUploadService branchUploadService;

    /**
     * Checks the arguments, then lets ControllerLoader build the view, with the consumer passing
     * the data to the controller instance. Loader failures are wrapped in
     * BranchControllerException.
     */
    public static BranchController create(BranchData branchData, RootMediator mediator, ResourceBundle resourceBundle)
            throws BranchControllerException {
        Objects.requireNonNull(branchData, "branchData"); //$NON-NLS-1$
        Objects.requireNonNull(mediator, "mediator"); //$NON-NLS-1$
        Objects.requireNonNull(resourceBundle, "resourceBundle"); //$NON-NLS-1$

        try {
            Consumer<BranchController> consumer = controller -> controller.setData(branchData, mediator, resourceBundle);
            ControllerLoader<BranchController> controllerLoader = new ControllerLoader<>(BranchController.class, resourceBundle, consumer);
            controllerLoader.load();

            BranchController controller = controllerLoader.getController();
            // The parent node exists only after load, so it is attached here and not in setData.
            controller.setNode(controllerLoader.getParent());

            return controller;
        } catch (ControllerLoaderException e) {
            throw new BranchControllerException("Failed to create", e); //$NON-NLS-1$
        }
    }

    /**
     * The update service gets this controller as its mediator, and the upload service gets the
     * update service. Both must exist before initialize binds to their properties.
     */
    private void setData(BranchData branchData, RootMediator mediator, ResourceBundle resourceBundle) {
        Objects.requireNonNull(branchData, "branchData"); //$NON-NLS-1$
        Objects.requireNonNull(mediator, "mediator"); //$NON-NLS-1$
        Objects.requireNonNull(resourceBundle, "resourceBundle"); //$NON-NLS-1$

        this.branchData = branchData;
        this.mediator = mediator;

        this.branchUpdateService = new BranchUpdateService(branchData, this, resourceBundle);
        this.branchUploadService = new BranchUploadService(branchData, branchUpdateService, resourceBundle);
    }

    public UpdateCableDevice getUpdateCableDevice() {
        return branchData.getUpdateCableDevice();
    }

    public Node getNode() {
        return node;
    }

    private void setNode(Node node) {
        this.node = node;
    }

    @FXML
    public void initialize() {
        Objects.requireNonNull(branchData);
        // The header is COM followed by the port, e.g. a port value of 3 gives COM3.
        headerLabel.setText("COM" + branchData.getUpdateCableDevice().getComPort()); //$NON-NLS-1$

        updateStatusLabel.textProperty().bind(branchUpdateService.messageProperty());
        uploadStatusLabel.textProperty().bind(branchUploadService.messageProperty());

        // Start and clean stay disabled while either service runs. Stop follows only the update
        // service, so it cannot cancel a running upload.
        BooleanBinding anyServiceRunning = branchUpdateService.runningProperty().or(branchUploadService.runningProperty());
        startButton.disableProperty().bind(anyServiceRunning);
        stopButton.disableProperty().bind(branchUpdateService.runningProperty().not());
        cleanButton.disableProperty().bind(anyServiceRunning);

        // The bar shows the larger of the two progress values. A reset JavaFX Service reports -1,
        // so an update at 0.4 with a reset upload gives 0.4.
        NumberBinding anyServiceMaxProgress = Bindings.max(branchUpdateService.progressProperty(), branchUploadService.progressProperty());
        progressBar.progressProperty().bind(anyServiceMaxProgress);

        // The upload is reset first so that it is READY for its next start. restart cancels any
        // running update and begins a new run.
        startButton.setOnAction(event -> {
            branchUploadService.reset();
            branchUpdateService.restart();
        });

        stopButton.setOnAction(event -> {
            branchUpdateService.cancel();
        });

        // Passes this controller to the root mediator so that it removes this branch.
        cleanButton.setOnAction(event -> {
            mediator.removeBranch(this);
        });

        // The update starts as soon as the view loads. A second start would fail on a Service that
        // is not READY, which is why the start button uses restart.
        branchUpdateService.start();
    }

    @Override
    public void setDtcoSerialNumberLabelText(String text) {
        runOnJfxThread(() -> dtcoSerialNumberLabel.setText(text));
    }

    @Override
    public void setDtcoSoftwareVersionLabelText(String text) {
        runOnJfxThread(() -> dtcoSoftwareVersionLabel.setText(text));
    }

    /**
     * Resets the update service and starts the upload on the JavaFX thread, which is where JavaFX
     * Service methods must be called.
     */
    @Override
    public void startNextService() {
        runOnJfxThread(() -> {
            branchUpdateService.reset();
            branchUploadService.start();
        });
    }

    /**
     * Runs the task at once when already on the FX thread, which keeps it in order with the
     * caller. Otherwise it is queued with runLater.
     */
    private void runOnJfxThread(Runnable run) {
        if (Platform.isFxApplicationThread()) {
            run.run();
        } else {
            Platform.runLater(run);
        }
    }
}
