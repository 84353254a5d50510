/*
 * Supplies shared startup steps for launchers: loading a localization bundle and assembling a
 * Configuration. loadConfiguration creates three data folders and reads config.xml from the first
 * of them, recreating that file when it cannot be parsed. It then fills in defaults for the report
 * URL and locale, and prompts for a user id when none is stored. An empty Optional means the user
 * cancelled that prompt.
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
import javafx.stage.Stage;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLauncher {

  private final Logger logger = LoggerFactory.getLogger(AbstractLauncher.class);

  public abstract void start(Stage primaryStage) throws Exception;

  protected ResourceBundle loadResourceBundle(Locale locale) throws MalformedURLException {
    File file = new File("./localization/");
    // The ./localization folder becomes the search URL of the class loader that getBundle uses for
    // the "dtcoupdater" bundle.
    URL[] urls = new URL[] { file.toURI().toURL() };
    ClassLoader loader = new URLClassLoader(urls);
    return ResourceBundle.getBundle("dtcoupdater", locale, loader, new ModifiedControl());
  }

  protected Optional<Configuration> loadConfiguration() throws JAXBException, IOException {
    Path dataDirectory = Paths.get(".");
    // In debug mode all data lives under ./data-dev instead of the working directory.
    if (Main.DEBUG_MODE) {
      dataDirectory = Paths.get("./data-dev");
    }
    Path permanentDataPath = dataDirectory.resolve("data1");
    Path transientData1Path = dataDirectory.resolve("data2");
    Path transientData2Path = dataDirectory.resolve("data3");

    // mkdirs also creates missing parents, and it returns false without throwing when a folder
    // already exists.
    permanentDataPath.toFile().mkdirs();
    transientData1Path.toFile().mkdirs();
    transientData2Path.toFile().mkdirs();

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
      // showAndWait blocks and must run on the JavaFX application thread, so this method needs
      // that thread whenever no id is stored.
      final TextInputDialog dialog = new TextInputDialog();
      dialog.setTitle("");
      dialog.setContentText("Please enter your id:");
      Optional<String> result = dialog.showAndWait();
      if (result.isPresent()) {
        userId = result.get();
        // The COMPUTERNAME environment value is appended to the id. When that variable is unset,
        // the concatenation yields "abc_null" for the input "abc".
        userId = userId + "_" + System.getenv().get("COMPUTERNAME");
        externalConfiguration.setUserId(userId);
        // The id is saved at once, so later launches skip the prompt.
        externalConfiguration.save();
      } else {
        return Optional.empty();
      }
    }

    return Optional.of(new Configuration(permanentDataPath, transientData1Path, transientData2Path,
      workshopUrl, userId, locale, externalConfiguration));
  }

  private ExternalConfiguration loadExternalConfiguration(Path dataDirectory)
      throws JAXBException {
    Path filePath = dataDirectory.resolve("config.xml");
    try {
      return ExternalConfiguration.load(filePath);
    } catch (JAXBException e) {
      logger.error("Failed to load configuration. Will create anew.", e);
      ExternalConfiguration externalConfiguration = new ExternalConfiguration(filePath);
      externalConfiguration.save();
      return externalConfiguration;
    }
  }
}
