/*
 * Starts the updater window by loading the configuration, then the translation bundle for its
 * locale, then the UpdaterController through ControllerLoader with the configuration passed in by
 * a consumer. The root is shown on the primary stage under a title that carries the version. Each
 * step has its own try block. A thrown exception shows an error alert, calls Platform.exit and
 * returns before any later step can use the missing result.
 */
package de.obvovan.adansonia.dtcoupdater.updater;

import de.obvovan.adansonia.dtcoupdater.Configuration;
import de.obvovan.adansonia.dtcoupdater.VersionHelper;
import de.obvovan.adansonia.tools.AbstractLauncher;
import de.obvovan.adansonia.tools.ControllerLoader;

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

public class UpdaterLauncher extends AbstractLauncher {
    private final Logger logger = LoggerFactory.getLogger(UpdaterLauncher.class);

    @Override
    public void start(Stage primaryStage) throws Exception {
        // Assigned only once below, because the catch returns, so it stays effectively final and
        // the consumer lambda can capture it.
        Configuration configuration;
        try {
            Optional<Configuration> configurationOpt = loadConfiguration();
            if (!configurationOpt.isPresent()) {
                logger.info("Configuration not complete.");
                // TODO display exception, then exit
                return;
            }
            configuration = configurationOpt.get();
            logger.info("Configuration loaded: ");
            logger.info(configuration.toString());
        } catch (Exception e) {
            logger.error("Failed to load configuration", e);
            // The text is fixed English because the bundle depends on the configuration's locale
            // and has not been loaded yet.
            Alert alert = new Alert(Alert.AlertType.ERROR, "Failed to load configuration");
            alert.showAndWait();
            Platform.exit();
            return;
        }

        ResourceBundle resourceBundle;
        try {
            // The bundle follows the configured locale, so this step can only run after a
            // successful configuration load.
            resourceBundle = loadResourceBundle(configuration.getLocale());
        } catch (Exception e) {
            logger.error("Failed to load translation", e);
            // The bundle failed to load, so this message is also fixed English.
            Alert alert = new Alert(Alert.AlertType.ERROR, "Failed to load translation");
            alert.showAndWait();
            Platform.exit();
            return;
        }

        Parent root;
        try {
            // UpdaterController.initialize reads the configuration, so the controller depends on
            // receiving it through this consumer before initialize runs.
            Consumer<UpdaterController> consumer = controller -> controller.setData(configuration);
            ControllerLoader<UpdaterController> controllerLoader = new ControllerLoader<>(UpdaterController.class,
                                                                                          resourceBundle, consumer);
            controllerLoader.load();
            root = controllerLoader.getParent();
        } catch (Exception e) {
            logger.error("Failed to init root controller", e);
            // The bundle is available at this point, so this alert uses its LAUNCHER.ERROR key
            // instead of fixed text.
            Alert alert = new Alert(Alert.AlertType.ERROR, resourceBundle.getString("LAUNCHER.ERROR"));
            alert.showAndWait();
            Platform.exit();
            return;
        }

        // The version from VersionHelper goes in the window title.
        primaryStage.setTitle("DtcoUpdater " + VersionHelper.getVersion());
        primaryStage.setScene(new Scene(root));
        primaryStage.show();
    }
}
