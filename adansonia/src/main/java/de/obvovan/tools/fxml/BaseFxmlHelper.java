package de.obvovan.tools.fxml;

import java.net.URL;

import javafx.fxml.FXMLLoader;

/**
 * Finds the view of a controller class: the resource named like the class with ".fxml", in the
 * class's package.
 */
public class BaseFxmlHelper {
	private final boolean createController;

	/**
	 * @param createController true: the loader gets a new instance of the controller class before
	 *                         loading, so the view names no fx:controller.
	 */
	public BaseFxmlHelper(boolean createController) {
		this.createController = createController;
	}

	public FXMLLoader getLoader(Class<?> controllerClass) throws ReflectiveOperationException {
		// A relative name resolves in the class's package: a.b.MainController finds
		// a/b/MainController.fxml.
		URL location = controllerClass.getResource(controllerClass.getSimpleName() + ".fxml");
		if (location == null) {
			throw new IllegalArgumentException("No view for " + controllerClass.getName());
		}
		FXMLLoader loader = new FXMLLoader(location);
		if (createController) {
			// Needs a no-argument constructor; otherwise a ReflectiveOperationException reaches
			// the caller.
			loader.setController(controllerClass.getDeclaredConstructor().newInstance());
		}
		return loader;
	}
}
