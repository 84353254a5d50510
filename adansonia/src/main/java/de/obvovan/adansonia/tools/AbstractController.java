/*
 * Base for JavaFX controllers: holds the resource bundle handed in by the loader and runs work on
 * the JavaFX thread.
 */
package de.obvovan.adansonia.tools;

import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.Platform;

public class AbstractController {
	protected ResourceBundle resourceBundle;

	public void setResourceBundle(ResourceBundle resourceBundle) {
		Objects.requireNonNull(resourceBundle, "resourceBundle");
		this.resourceBundle = resourceBundle;
	}

	protected void runOnJfxThread(Runnable run) {
		if (Platform.isFxApplicationThread()) {
			// Runs at once on the FX thread; otherwise it is only queued and may not have run on
			// return.
			run.run();
		} else {
			Platform.runLater(run);
		}
	}
}
