package de.obvovan.adansonia.tools;

import java.util.Objects;
import java.util.ResourceBundle;

public class AbstractController {
	protected ResourceBundle resourceBundle;

	public void setResourceBundle(ResourceBundle ressouceBundle) {
		Objects.requireNonNull(ressouceBundle, "ressouceBundle");
		this.resourceBundle = ressouceBundle;
	}
}
