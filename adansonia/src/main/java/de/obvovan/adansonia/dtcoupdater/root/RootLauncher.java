/*
 * Runs the JavaFX startup sequence. It checks for the FTDI driver DLL, loads the configuration and
 * the translation bundle for its locale, then loads the root view, whose controller receives the
 * configuration through setData. Finally it shows the stage. Each failing step logs, shows an
 * error alert and exits the platform, except an incomplete configuration, which just returns.
 */
package de.obvovan.adansonia.dtcoupdater.root;

import de.obvovan.adansonia.dtcoupdater.Configuration;
import de.obvovan.adansonia.dtcoupdater.VersionHelper;
import de.obvovan.adansonia.tools.AbstractLauncher;
import de.obvovan.adansonia.tools.ControllerLoader;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RootLauncher extends AbstractLauncher {

    private final Logger logger = LoggerFactory.getLogger(RootLauncher.class);

    public void start(Stage primaryStage) {
        // Checked first, before any configuration is loaded, against a fixed Windows system path.
        Path dllPath = Paths.get("C:\\Windows\\System32\\ftd2xx.dll");
        if (!dllPath.toFile().exists()) {
            logger.warn("ftd2xx.dll is missing");
            Alert alert = new Alert(Alert.AlertType.ERROR, "Failed to load ftdi driver dll");
            alert.showAndWait();
            Platform.exit();
            return;
        }

        Configuration configuration;
        try {
            Optional<Configuration> configurationOpt = loadConfiguration();
            // Returns without an alert or Platform.exit, so no window is shown for an incomplete
            // configuration.
            if (!configurationOpt.isPresent()) {
                logger.info("Configuration not complete.");
                return;
            }
            configuration = configurationOpt.get();
            logger.info("Configuration loaded: ");
            logger.info(configuration.toString());
        } catch (Exception e) {
            logger.error("Failed to load configuration", e);
            Alert alert = new Alert(Alert.AlertType.ERROR, "Failed to load configuration");
            alert.showAndWait();
            Platform.exit();
            return;
        }

        ResourceBundle resourceBundle;
        try {
            resourceBundle = loadResourceBundle(configuration.getLocale());
        } catch (Exception e) {
            logger.error("Failed to load translation", e);
            Alert alert = new Alert(Alert.AlertType.ERROR, "Failed to load translation");
            alert.showAndWait();
            Platform.exit();
            return;
        }

        Parent root;
        try {
            Consumer<RootController> consumer = (controller) -> {
                try {
                    controller.setData(configuration);
                } catch (RootControllerException e) {
                    throw new RuntimeException("Failed controller consumer", e);
                }
            };
            ControllerLoader<RootController> controllerLoader = new ControllerLoader<>(
                    RootController.class, resourceBundle, consumer);
            controllerLoader.load();
            root = controllerLoader.getParent();
        } catch (Exception e) {
            logger.error("Failed to init root controller", e);
            // This is the only alert text taken from the bundle, because the bundle has loaded by
            // this step.
            Alert alert = new Alert(Alert.AlertType.ERROR, resourceBundle.getString("LAUNCHER.ERROR"));
            alert.showAndWait();
            Platform.exit();
            return;
        }

        primaryStage.setTitle("DtcoUpdater " + VersionHelper.getVersion());
        primaryStage.setScene(new Scene(root));
        primaryStage.show();
    }
}
