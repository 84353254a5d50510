/*
 * Builds the startup settings: a resource bundle read from a localization folder on disk, and a
 * Configuration built from two data folders and an XML config file. loadConfiguration creates the
 * folders and reads or recreates config.xml through loadExternalConfiguration. It then fills in
 * defaults for a missing workshop URL or locale. When no user id is stored, it asks for one in a
 * JavaFX dialog and saves the answer back, so it must run on the JavaFX application thread.
 */
package de.obvovan.adansonia.tools;

import de.obvovan.adansonia.dtcoupdater.Configuration;
import de.obvovan.adansonia.dtcoupdater.ExternalConfiguration;
import de.obvovan.adansonia.dtcoupdater.Main;
import de.obvovan.adansonia.dtcoupdater.resourcebundle.ModifiedControl;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.scene.control.TextInputDialog;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLauncher {
	private final Logger logger = LoggerFactory.getLogger(AbstractLauncher.class);

	/**
	 * Bundles named "dtcoupdater" are looked up in ./localization, relative to the working
	 * directory, through a URLClassLoader, so translations come from files beside the program;
	 * ModifiedControl steers the lookup.
	 */
	protected ResourceBundle loadResourceBundle(Locale locale) throws MalformedURLException {
		File file = new File("./localization/");
		URL[] urls = { file.toURI().toURL() };
		ClassLoader loader = new URLClassLoader(urls);
		ResourceBundle rb = ResourceBundle.getBundle("dtcoupdater", locale, loader, new ModifiedControl());
		return rb;
	}

	protected Optional<Configuration> loadConfiguration() throws JAXBException, IOException {
		Path dataDirectory = Paths.get(".");
		if (Main.DEBUG_MODE) {
			// Debug mode moves both data folders under ./data-dev instead of the working
			// directory.
			dataDirectory = Paths.get("./data-dev");
		}
		Path permanentDataPath = dataDirectory.resolve("data1");
		Path transientDataPath = dataDirectory.resolve("data2");
		// mkdirs also creates missing parents and does nothing if the folder exists; its result is
		// ignored, so a failure shows up only when config.xml is read or written.
		permanentDataPath.toFile().mkdirs();
		transientDataPath.toFile().mkdirs();

		ExternalConfiguration externalConfiguration = loadExternalConfiguration(permanentDataPath);

		String workshopUrl = externalConfiguration.getWorkshopReportUrl();
		if (workshopUrl == null) {
			workshopUrl = "https://tab.workshopreport.com/json-interface-third-party/request";
		}

		Locale locale = externalConfiguration.getLocale();
		if (locale == null) {
			locale = Locale.getDefault();
		}

		String userId = externalConfiguration.getUserId();
		if (userId == null) {
			TextInputDialog dialog = new TextInputDialog();
			dialog.setTitle("");
			dialog.setContentText("Please enter your id:");

			Optional<String> result = dialog.showAndWait();
			// Cancelling the dialog stores no id, so the prompt appears again on the next start.
			if (!result.isPresent()) {
				return Optional.empty();
			}
			userId = result.get();

			// Appends the COMPUTERNAME environment variable, e.g. "u42" on host "PC1" becomes
			// "u42_PC1"; if the variable is unset, the suffix is "_null".
			userId = userId + "_" + System.getenv().get("COMPUTERNAME");
			externalConfiguration.setUserId(userId);
			externalConfiguration.save();
		}

		return Optional.of(
				new Configuration(permanentDataPath, transientDataPath, workshopUrl, userId, locale, externalConfiguration));
	}

	/**
	 * A config.xml that fails to unmarshal is logged and replaced by a fresh, immediately saved
	 * ExternalConfiguration at the same path; a JAXBException from that save propagates.
	 */
	private ExternalConfiguration loadExternalConfiguration(Path dataDirectory) throws JAXBException {
		Path filePath = dataDirectory.resolve("config.xml");

		try {
			ExternalConfiguration externalConfiguration = ExternalConfiguration.load(filePath);
			logger.info("External Congfiguration loaded: ");
			logger.info(externalConfiguration.toString());
			return externalConfiguration;
		} catch (JAXBException e) {
			logger.error("Failed to load configuration. Will create anew.", e);
			ExternalConfiguration externalConfiguration = new ExternalConfiguration(filePath);
			externalConfiguration.save();
			return externalConfiguration;
		}
	}
}
