package de.obvovan.adansonia.dtcoupdater.resourcebundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Reads the translation files as UTF-8 and freshly from disk (the updater may replace them while
 * running); a locale without a file falls back to the base file, not to the system locale.
 */
public class ModifiedControl extends ResourceBundle.Control {

	@Override
	public List<String> getFormats(String baseName) {
		// Only properties files are tried; class-based bundles are never looked up.
		return FORMAT_PROPERTIES;
	}

	@Override
	public Locale getFallbackLocale(String baseName, Locale locale) {
		return null;
	}

	@Override
	public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
			throws IOException {
		// Example: base "lang" with locale de_DE resolves to "lang_de_DE.properties".
		String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
		URL url = loader.getResource(resourceName);
		if (url == null) {
			// Null tells ResourceBundle to try the next candidate locale.
			return null;
		}
		URLConnection connection = url.openConnection();
		connection.setUseCaches(false);
		try (InputStream is = connection.getInputStream()) {
			return new PropertyResourceBundle(new InputStreamReader(is, StandardCharsets.UTF_8));
		}
	}
}
