/*
 * Drives the updater window: once a configuration is supplied, initialize starts an UpdaterService
 * and binds its progress, message and running state to the progress bar, status label and continue
 * button. When the service succeeds with a true result, or when the user presses continue,
 * startRoot opens the root UI in a new stage and hides this window.
 */
package de.obvovan.adansonia.dtcoupdater.updater;

import de.obvovan.adansonia.dtcoupdater.Configuration;
import de.obvovan.adansonia.dtcoupdater.root.RootLauncher;
import de.obvovan.adansonia.tools.AbstractController;

import java.util.Objects;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdaterController extends AbstractController {
    private final Logger logger = LoggerFactory.getLogger(UpdaterController.class);

    @FXML
    private Label userIdLabel;
    @FXML
    private ProgressBar progressBar;
    @FXML
    private Label statusLabel;
    @FXML
    private Button continueButton;

    private Configuration configuration;
    private UpdaterService updaterService;

    /**
     * Must run before initialize, which reads the configuration straight away; a null argument
     * fails here with NullPointerException instead of later inside initialize.
     */
    public void setData(Configuration configuration) {
        Objects.requireNonNull(configuration);
        this.configuration = configuration;
    }

    @FXML
    public void initialize() {
        logger.info("Init Updater");
        userIdLabel.setText(configuration.getUserId());
        updaterService = new UpdaterService(configuration, resourceBundle);
        // These bindings make the service the only source for the bar, label and button state, so
        // setting those properties directly afterwards would throw.
        progressBar.progressProperty().bind(updaterService.progressProperty());
        statusLabel.textProperty().bind(updaterService.messageProperty());
        // Keeps continue disabled while the service runs, so the user can only move on once it has
        // stopped.
        continueButton.disableProperty().bind(updaterService.runningProperty());
        continueButton.setOnAction(e -> startRoot());
        // A null or false result leaves this window open on the last status message, and the user
        // moves on through the continue button.
        updaterService.setOnSucceeded(event -> {
            Boolean result = updaterService.getValue();
            if (result != null && result) {
                startRoot();
            }
        });
        updaterService.start();
    }

    private void startRoot() {
        logger.info("Starting root ui");
        Stage stage = new Stage();
        new RootLauncher().start(stage);
        // close this stage
        userIdLabel.getScene().getWindow().hide();
    }
}
