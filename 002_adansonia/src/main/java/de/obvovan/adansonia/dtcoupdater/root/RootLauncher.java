/*
 * Starts the JavaFX application in a fixed order: load the configuration, then the resource bundle
 * for its locale, then the root view. The root view is built through ControllerLoader, whose
 * consumer hands the configuration to RootController.setData. Each failing step logs the error,
 * shows a blocking error alert and exits the platform. Only after all three steps succeed is the
 * stage titled with the version and shown.
 */
package de.obvovan.adansonia.dtcoupdater.root;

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
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RootLauncher extends AbstractLauncher {

	private final Logger logger = LoggerFactory.getLogger(RootLauncher.class);

	@Override
	public void start(Stage primaryStage) {

		Configuration configuration;

		try {
			Optional<Configuration> configurationOpt = loadConfiguration();
			if (!configurationOpt.isPresent()) {
				logger.info("Configuration not complete.");
				// An incomplete configuration returns quietly, without an alert or Platform.exit,
				// and the stage is never shown.
				return;
			}
			configuration = configurationOpt.get();
			logger.info("Configuration loaded: ");
			logger.info(configuration.toString());
		} catch (Exception e) {
			logger.error("Failed to load configuration", e);
			Alert alert = new Alert(Alert.AlertType.ERROR, "Failed to load configuration", new ButtonType[0]);
			alert.showAndWait();
			Platform.exit();
			return;
		}

		ResourceBundle resourceBundle;
		try {
			resourceBundle = loadResourceBundle(configuration.getLocale());
		} catch (Exception e) {
			logger.error("Failed to load translation", e);
			Alert alert = new Alert(Alert.AlertType.ERROR, "Failed to load translation", new ButtonType[0]);
			alert.showAndWait();
			Platform.exit();
			return;
		}

		Parent root;
		try {
			Consumer<RootController> consumer = controller -> {
				try {
					controller.setData(configuration);
				} catch (RootControllerException e) {
					// A Consumer cannot throw checked exceptions, so the failure is wrapped here
					// and caught by the surrounding catch.
					throw new RuntimeException("Failed controller consumer", e);
				}
			};
			ControllerLoader<RootController> controllerLoader = new ControllerLoader<>(RootController.class,
					resourceBundle, consumer);
			controllerLoader.load();
			root = controllerLoader.getParent();
		} catch (Exception e) {
			logger.error("Failed to init root controller", e);
			// Only this alert can use translated text; the two earlier failures happen before the
			// bundle exists and use fixed English.
			Alert alert = new Alert(Alert.AlertType.ERROR, resourceBundle.getString("LAUNCHER.ERROR"),
					new ButtonType[0]);
			alert.showAndWait();
			Platform.exit();
			return;
		}

		primaryStage.setTitle("DtcoUpdater " + VersionHelper.getVersion());
		primaryStage.setScene(new Scene(root));
		primaryStage.show();

	}

}
