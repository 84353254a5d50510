/*
 * Holds the updater's runtime settings: two data directories, the workshop report URL, user id,
 * locale, and an ExternalConfiguration. The two paths and the external configuration reference are
 * set only by the constructor, while URL, user id and locale can be replaced through setters. The
 * setters change only this object and copy nothing into ExternalConfiguration, so their values are
 * not written by ExternalConfiguration.save.
 */
package de.obvovan.adansonia.dtcoupdater;

import java.nio.file.Path;
import java.util.Locale;

public class Configuration {
    private Path transientDataPath;
    private Path permanentDataPath;

    private String workshopReportUrl;
    private String userId;
    private Locale locale;

    private ExternalConfiguration externalConfiguration;

    /**
     * The parameter order puts permanentDataPath before transientDataPath, the reverse of the
     * field order. Both are Path, so swapped arguments still compile.
     */
    public Configuration(Path permanentDataPath, Path transientDataPath, String workshopReportUrl, String userId, Locale locale,
            ExternalConfiguration externalConfiguration) {
        this.permanentDataPath = permanentDataPath;
        this.transientDataPath = transientDataPath;
        this.workshopReportUrl = workshopReportUrl;
        this.userId = userId;
        this.locale = locale;
        this.externalConfiguration = externalConfiguration;
    }

    public Path getTransientDataPath() {
        return transientDataPath;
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
    @SuppressWarnings("nls")
    public String toString() {
        // Builds one entry per field, each starting with a newline and a tab. The nested
        // externalConfiguration adds its own multi-line toString, or the text null when it is
        // absent.
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getName());

        builder.append("\n\ttransientDataPath: ");
        builder.append(transientDataPath);
        builder.append("\n\tpermanentDataPath: ");
        builder.append(permanentDataPath);
        builder.append("\n\tworkshopReportUrl: ");
        builder.append(workshopReportUrl);
        builder.append("\n\tuserId: ");
        builder.append(userId);
        builder.append("\n\tlocale: ");
        builder.append(locale);
        builder.append("\n\texternalConfiguration: ");
        builder.append(externalConfiguration);

        return builder.toString();
    }
}
