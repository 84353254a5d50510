/*
 * Loads the FXML view for a controller class through BaseFxmlHelper. It hands the controller the
 * resource bundle and a caller hook, then builds the scene graph. load must succeed before
 * getParent or getController are used, and both throw "Not loaded yet" until then.
 */
package de.obvovan.adansonia.tools;

import de.obvovan.tools.fxml.BaseFxmlHelper;

import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

public class ControllerLoader<T extends AbstractController> {
	private Class<T> controllerClass;
	private ResourceBundle resourceBundle;
	private Consumer<T> beforeLoad;
	private Parent parent;
	private T controller;

	public ControllerLoader(Class<T> controllerClass, ResourceBundle resourceBundle, Consumer<T> beforeLoad) {
		this.controllerClass = controllerClass;
		this.resourceBundle = resourceBundle;
		this.beforeLoad = beforeLoad;
	}

	public FXMLLoader load() throws ControllerLoaderException {
		try {
			FXMLLoader loader = new BaseFxmlHelper(true).getLoader(controllerClass);
			loader.setResources(resourceBundle);
			// The controller is taken before load() runs, so it is whatever instance getLoader
			// placed on the loader; if there is none, the next line throws, and the catch wraps
			// that.
			controller = loader.getController();
			controller.setResourceBundle(resourceBundle);
			// lets the caller configure the controller before the FXML is loaded
			beforeLoad.accept(controller);
			parent = loader.load();
			return loader;
		} catch (Exception e) {
			// Every failure, including runtime exceptions from beforeLoad, becomes this checked
			// exception.
			throw new ControllerLoaderException("Failed to init loader", e);
		}
	}

	public Parent getParent() {
		Objects.requireNonNull(parent, "Not loaded yet");
		return parent;
	}

	public T getController() {
		Objects.requireNonNull(controller, "Not loaded yet");
		return controller;
	}
}
