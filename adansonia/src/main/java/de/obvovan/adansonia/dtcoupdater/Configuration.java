/*
 * Holds the settings the updater runs with: three data directories, the workshop report URL, the
 * user id, the locale, and the ExternalConfiguration read from file. The paths and the
 * ExternalConfiguration are fixed once constructed. Only the URL, the user id and the locale can
 * be replaced later. Those three setters change only this object's fields, not the same-named
 * properties inside ExternalConfiguration, so the two copies can differ.
 */
package de.obvovan.adansonia.dtcoupdater;

import java.nio.file.Path;
import java.util.Locale;

public class Configuration {

	private Path transientData1Path;
	private Path transientData2Path;
	private Path permanentDataPath;
	private String workshopReportUrl;
	private String userId;
	private Locale locale;
	private ExternalConfiguration externalConfiguration;

	/**
	 * Nothing is null-checked here; toString() throws on a null externalConfiguration.
	 */
	public Configuration(Path permanentDataPath, Path transientData1Path, Path transientData2Path, String workshopReportUrl, String userId, Locale locale,
			ExternalConfiguration externalConfiguration) {
		// The parameters come in a different order from the fields, with the permanent path first
		// and then the two transient ones, so callers passing Paths by position must follow the
		// signature.
		this.permanentDataPath = permanentDataPath;
		this.transientData1Path = transientData1Path;
		this.transientData2Path = transientData2Path;
		this.workshopReportUrl = workshopReportUrl;
		this.userId = userId;
		this.locale = locale;
		this.externalConfiguration = externalConfiguration;
	}

	public Path getTransientData1Path() {
		return transientData1Path;
	}

	public Path getTransientData2Path() {
		return transientData2Path;
	}

	public Path getPermanentDataPath() {
		return permanentDataPath;
	}

	public String getWorkshopReportUrl() {
		return workshopReportUrl;
	}

	public void setWorkshopReportUrl(String workshopReportUrl) {
		this.workshopReportUrl = workshopReportUrl;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public ExternalConfiguration getExternalConfiguration() {
		return externalConfiguration;
	}

	@Override
	public String toString() {
		// The text begins with a newline, so in a concatenated log line the dump starts on a fresh
		// line. Each field follows on a tab-indented line, and the ExternalConfiguration's own
		// text closes the block.
		StringBuilder builder = new StringBuilder();
		builder.append('\n');
		builder.append(getClass().getSimpleName());
		builder.append('\n');
		builder.append("\tpermanentDataPath: ");
		builder.append(permanentDataPath);
		builder.append('\n');
		builder.append("\ttransientData1Path: ");
		builder.append(transientData1Path);
		builder.append('\n');
		builder.append("\ttransientData2Path: ");
		builder.append(transientData2Path);
		builder.append('\n');
		builder.append("\tworkshopReportUrl: ");
		builder.append(workshopReportUrl);
		builder.append('\n');
		builder.append("\tuserId: ");
		builder.append(userId);
		builder.append('\n');
		builder.append("\tlocale: ");
		builder.append(locale);
		builder.append('\n');
		builder.append(externalConfiguration.toString());
		return builder.toString();
	}
}
