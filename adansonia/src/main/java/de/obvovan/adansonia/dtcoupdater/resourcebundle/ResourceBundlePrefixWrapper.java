/*
 * Resource bundle view that prepends a fixed prefix to each requested key and looks the result up
 * in a wrapped bundle. A missing key is logged and returns a visible marker instead of throwing:
 * prefix "ROOT." with the missing key "TITLE" yields "###ROOT.TITLE###".
 */
package de.obvovan.adansonia.dtcoupdater.resourcebundle;

import java.util.Enumeration;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceBundlePrefixWrapper extends ResourceBundle {

	private final Logger logger = LoggerFactory.getLogger(ResourceBundlePrefixWrapper.class);

	private ResourceBundle internalResourceBundle;
	private String prefix;

	public ResourceBundlePrefixWrapper(ResourceBundle internalResourceBundle, String prefix) {
		this.internalResourceBundle = internalResourceBundle;
		this.prefix = prefix;
	}

	@Override
	protected Object handleGetObject(String key) {
		String newKey = prefix + key;
		if (internalResourceBundle.containsKey(newKey)) {
			return internalResourceBundle.getString(newKey);
		}

		logger.info("Unknown key: " + newKey);
		return "###" + newKey + "###";
	}

	@Override
	public Enumeration<String> getKeys() {
		// The wrapped bundle's keys are returned as they are, prefixes included, so they are not
		// the keys that handleGetObject expects.
		return internalResourceBundle.getKeys();
	}

}
