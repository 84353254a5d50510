/*
 * Stores user-editable settings in an XML file through JAXB, using GenericMarshaller. load reads
 * the file and remembers its path, so a later save writes the same object back to that file. An
 * instance with no path makes save fail with a NullPointerException. Binding uses PROPERTY access,
 * so the getter/setter pairs form the XML, and LocaleAdapter and PathAdapter convert Locale and
 * Path values. getSkipUpdate turns an unset flag into false.
 */
package de.obvovan.adansonia.dtcoupdater;

import de.obvovan.adansonia.tools.LocaleAdapter;
import de.obvovan.adansonia.tools.PathAdapter;
import de.obvovan.tools.marshaller.GenericMarshaller;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * This is the root element name that save writes, so renaming it changes the stored XML format.
 */
@XmlRootElement(name = "externalCongfiguration")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ExternalConfiguration {
    /**
     * Location of the backing file. It has no getter, so with PROPERTY access it never appears in
     * the XML. It is set only by the path constructor or by load.
     */
    @XmlTransient
    private Path filepathInternal;

    private String userId;
    private String workshopReportUrl;
    private Locale locale;
    /**
     * The hashes start as empty strings, not null, so their getters return non-null values until a
     * setter replaces them.
     */
    private String zip5Hash = ""; //$NON-NLS-1$
    private String zip7Hash = ""; //$NON-NLS-1$
    /**
     * Nullable so that an unset value stays null here. Marshalling reads through the getter, which
     * returns false instead, so save writes false for an unset flag.
     */
    private Boolean skipUpdate;

    private Path zip5Override;
    private Path zip7Override;

    /**
     * JAXB needs this constructor to create instances while unmarshalling. An instance made here
     * has no file path, and save fails on it.
     */
    public ExternalConfiguration() {
    }

    /**
     * For a file that does not exist yet: save then writes to the given path.
     */
    public ExternalConfiguration(Path path) {
        this.filepathInternal = path;
    }

    /**
     * The path is not part of the XML, so it is stored into the unmarshalled result afterwards.
     * Failures from GenericMarshaller propagate as JAXBException.
     */
    public static ExternalConfiguration load(Path path) throws JAXBException {
        ExternalConfiguration configuration = GenericMarshaller.unmarshall(path, ExternalConfiguration.class);
        configuration.filepathInternal = path;
        return configuration;
    }

    /**
     * Synchronized so that two threads saving the same instance do not write the file at the same
     * time. When no path was set, this throws NullPointerException before anything is written.
     */
    public synchronized void save() throws JAXBException {
        Objects.requireNonNull(filepathInternal);
        GenericMarshaller.marshall(filepathInternal, this);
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

    @XmlJavaTypeAdapter(LocaleAdapter.class)
    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public String getZip5Hash() {
        return zip5Hash;
    }

    public void setZip5Hash(String zip5Hash) {
        this.zip5Hash = zip5Hash;
    }

    public String getZip7Hash() {
        return zip7Hash;
    }

    public void setZip7Hash(String zip7Hash) {
        this.zip7Hash = zip7Hash;
    }

    /**
     * Maps an unset value to false, so callers can unbox the result without a null check.
     */
    public Boolean getSkipUpdate() {
        if (skipUpdate == null) {
            return false;
        }
        return skipUpdate;
    }

    public void setSkipUpdate(Boolean skipUpdate) {
        this.skipUpdate = skipUpdate;
    }

    /**
     * PathAdapter converts the Path to and from its XML text form. The zip5Override getter uses
     * the same adapter.
     */
    @XmlJavaTypeAdapter(PathAdapter.class)
    public Path getZip7Override() {
        return zip7Override;
    }

    public void setZip7Override(Path zip7Override) {
        this.zip7Override = zip7Override;
    }

    @XmlJavaTypeAdapter(PathAdapter.class)
    public Path getZip5Override() {
        return zip5Override;
    }

    public void setZip5Override(Path zip5Override) {
        this.zip5Override = zip5Override;
    }

    @Override
    @SuppressWarnings("nls")
    public String toString() {
        // Unlike the XML, this includes filepathInternal, so logged output shows which file the
        // values belong to.
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getName());

        builder.append("\n\tfilepathInternal: ");
        builder.append(filepathInternal);
        builder.append("\n\tuserId: ");
        builder.append(userId);
        builder.append("\n\tworkshopReportUrl: ");
        builder.append(workshopReportUrl);
        builder.append("\n\tlocale: ");
        builder.append(locale);
        builder.append("\n\tzip5Hash: ");
        builder.append(zip5Hash);
        builder.append("\n\tzip7Hash: ");
        builder.append(zip7Hash);
        builder.append("\n\tskipUpdate: ");
        builder.append(skipUpdate);
        builder.append("\n\tzip5Override: ");
        builder.append(zip5Override);
        builder.append("\n\tzip7Override: ");
        builder.append(zip7Override);

        return builder.toString();
    }

}
