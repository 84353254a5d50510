/*
 * Starts the JavaFX updater. main() sets proxy and logging properties, routes java.util.logging
 * into SLF4J, logs the runtime environment and then calls launch(), which creates this Application
 * and passes the primary stage to start(). start() hands that stage to UpdaterLauncher, and stop()
 * runs the shared ShutdownHook when the application ends.
 */
package de.obvovan.adansonia.dtcoupdater;

import de.obvovan.adansonia.dtcoupdater.updater.UpdaterLauncher;

import java.lang.invoke.MethodHandles;
import java.time.Instant;
import java.util.Locale;

import javafx.application.Application;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

public class Main extends Application {

	private static final String DEBUG_STRING = "debug";
	/**
	 * This is true only when the system property debug equals true in any letter case, for example
	 * -Ddebug=TRUE. It is read once, at class initialisation.
	 */
	public static final boolean DEBUG_MODE = (System.getProperty(DEBUG_STRING) != null) && "true".equalsIgnoreCase(System.getProperty(DEBUG_STRING));

	private static Logger logger;

	public static void main(String[] args) {

		System.setProperty("java.net.useSystemProxies", "true");
		System.setProperty("log4j2.isThreadContextMapInheritable", "true");

		// Redirect java.util.logging to SLF4J
		SLF4JBridgeHandler.removeHandlersForRootLogger();
		// The root handlers are removed first so JUL records do not also reach the default console
		// handler, and each record is logged once through SLF4J.
		SLF4JBridgeHandler.install();
		// The logger is assigned here, before launch(), because stop() relies on it.
		logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

		logger.info("Starting");
		if (DEBUG_MODE) {
			logger.warn("Running in debug mode");
		}
		logger.info("-----");
		logger.info("System Time: " + Instant.now().toString());
		logger.info("OS Name: " + System.getProperty("os.name"));
		logger.info("OS Version: " + System.getProperty("os.version"));
		logger.info("OS Arch: " + System.getProperty("os.arch"));
		logger.info("Locale: " + Locale.getDefault());
		logger.info("JavaVersion: " + System.getProperty("java.version"));
		logger.info("Computername: " + System.getenv().get("COMPUTERNAME"));
		logger.info("SoftwareVersion: " + VersionHelper.getVersion());
		logger.info("CommitHash: " + VersionHelper.getCommitHash());
		logger.info("-----");
		launch();
	}

	@Override
	public void start(Stage primaryStage) throws Exception {
		UpdaterLauncher updaterLauncher = new UpdaterLauncher();
		updaterLauncher.start(primaryStage);
	}

	@Override
	public void stop() {

		logger.info("Closing");

		try {
			ShutdownHook.getInstance().execute();
		} catch (ShutdownHook.ShutdownHookException e) {
			// A failing hook is only logged, so shutdown still completes.
			logger.warn("Failed to execute shutdownhook", e);
		}

		logger.info("Closed");
	}

}
