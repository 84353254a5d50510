/*
 * Keeps settings that are read from and written back to an XML file through JAXB: user id, report
 * URL, locale, two zip hashes, an update skip flag and two optional zip path overrides. load()
 * unmarshals the file and remembers its path. Setters then change values in memory, and save()
 * marshals the whole object back to that same path. Only instances from load() or the Path
 * constructor carry a path, so only those can be saved.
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
 * Accessor type PROPERTY means JAXB reads and writes through the getter and setter pairs, so
 * adapters sit on the getters and filepathInternal stays out of the file. The root element keeps
 * the name that stored config.xml files carry.
 */
@XmlRootElement(name = "externalCongfiguration")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ExternalConfiguration {

	@XmlTransient
	private Path filepathInternal;
	private String userId;
	private String workshopReportUrl;
	private Locale locale;
	/**
	 * The hashes start as empty strings rather than null, so their getters return a non-null value
	 * until a setter or the file supplies another.
	 */
	private String zip5Hash = "";
	private String zip7Hash = "";
	/**
	 * This is a nullable Boolean, so an element absent from the file stays null; getSkipUpdate()
	 * turns that into false.
	 */
	private Boolean skipUpdate;
	private Path zip5Override;
	private Path zip7Override;

	/**
	 * The given path is where save() writes; all other properties keep their defaults.
	 */
	public ExternalConfiguration(Path filepathInternal) {
		this.filepathInternal = filepathInternal;
	}

	public ExternalConfiguration() {
		// Required by MARSHALL
	}

	public static ExternalConfiguration load(Path configFilepath) throws JAXBException {
		ExternalConfiguration externalConfig = GenericMarshaller.unmarshall(configFilepath, ExternalConfiguration.class);
		// JAXB builds the object through the no-argument constructor, so the path is set
		// afterwards to let save() write back to the file that was read.
		externalConfig.filepathInternal = configFilepath;
		return externalConfig;
	}

	public synchronized void save() throws JAXBException {
		// This fails with a NullPointerException before the file is touched when no path is known.
		// The method is synchronized, so two threads saving this instance do not write at the same
		// time.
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

	@XmlJavaTypeAdapter(value = LocaleAdapter.class)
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

	public Boolean getSkipUpdate() {
		// Because JAXB reads through this getter, a missing value is written back as false on the
		// next save().
		if (skipUpdate == null) {
			return false;
		}
		return skipUpdate;
	}

	public void setSkipUpdate(Boolean skipUpdate) {
		this.skipUpdate = skipUpdate;
	}

	@XmlJavaTypeAdapter(value = PathAdapter.class)
	public Path getZip7Override() {
		return zip7Override;
	}

	public void setZip7Override(Path zip7Override) {
		this.zip7Override = zip7Override;
	}

	@XmlJavaTypeAdapter(value = PathAdapter.class)
	public Path getZip5Override() {
		return zip5Override;
	}

	public void setZip5Override(Path zip5Override) {
		this.zip5Override = zip5Override;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName());
		builder.append('\n');
		builder.append("\tfilepathInternal: ");
		builder.append(filepathInternal);
		builder.append('\n');
		builder.append("\tuserId: ");
		builder.append(userId);
		builder.append('\n');
		builder.append("\tworkshopReportUrl: ");
		builder.append(workshopReportUrl);
		builder.append('\n');
		builder.append("\tlocale: ");
		builder.append(locale);
		builder.append('\n');
		builder.append("\tzip5Hash: ");
		builder.append(zip5Hash);
		builder.append('\n');
		builder.append("\tzip7Hash: ");
		builder.append(zip7Hash);
		builder.append('\n');
		builder.append("\tskipUpdate: ");
		builder.append(skipUpdate);
		// The overrides appear only when set. skipUpdate prints the raw field, so it can read null
		// where getSkipUpdate() reports false.
		if (zip5Override != null) {
			builder.append('\n');
			builder.append("\tzip5Override: ");
			builder.append(zip5Override);
		}
		if (zip7Override != null) {
			builder.append('\n');
			builder.append("\tzip7Override: ");
			builder.append(zip7Override);
		}
		return builder.toString();
	}
}
