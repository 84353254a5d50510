/*
 * Holds file entries read from an XML string through JAXB and looks up Base64-encoded values by
 * file name. A lookup strips the last extension from both the requested name and each entry's
 * name. It returns the first entry whose stripped name ends with the requested one and whose key
 * is "workshopdata." plus a fixed key. Passwords become a String through the platform's default
 * charset, and certificates stay as raw bytes.
 */
package de.obvovan.adansonia.dtcoupdater.password;

import de.obvovan.adansonia.dtcoupdate.DtcoUpdateException;
import de.obvovan.tools.marshaller.GenericMarshaller;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "properties")
public class CertificateData {
	public static final String FILENAME = "WorkshopData.xml";

	private List<FileEntry> files = new ArrayList<>();

	@XmlElement(name = "fileentry")
	public List<FileEntry> getFileList() {
		return files;
	}

	public void setFileList(List<FileEntry> files) {
		this.files = files;
	}

	/**
	 * JAXB failures are wrapped in DtcoUpdateException.
	 */
	public static CertificateData load(String fileContent) throws DtcoUpdateException {
		try {
			return GenericMarshaller.unmarshallFromString(fileContent, CertificateData.class);
		} catch (JAXBException ex) {
			throw new DtcoUpdateException("Failed to load CertificateData", ex);
		}
	}

	public String getPasswordForFilename(String filename) throws DtcoUpdateException {
		return new String(getDataForNamePattern(filename, "workshopPassword"));
	}

	public byte[] getCertificateFileForFilename(String filename) throws DtcoUpdateException {
		return getDataForNamePattern(filename, "workshopCertificates");
	}

	private byte[] getDataForNamePattern(String pattern, String key) throws DtcoUpdateException {
		String internalPattern = pattern;
		// Only the part after the last dot is removed, so "a.tar.gz" becomes "a.tar", and a name
		// without a dot stays unchanged.
		Integer internalPatternPointIndex = internalPattern.lastIndexOf(".");

		if (!internalPatternPointIndex.equals(-1)) {
			internalPattern = pattern.substring(0, internalPatternPointIndex);
		}

		// Entries are checked in list order, and the first match wins. For example, "shop1.pfx"
		// matches an entry "certs/shop1.bin" whose key is "workshopdata.workshopCertificates".
		for (FileEntry entry : getFileList()) {
			String entryFilename = entry.getFilename();
			Integer entryPointIndex = entryFilename.lastIndexOf(".");

			if (!entryPointIndex.equals(-1)) {
				entryFilename = entryFilename.substring(0, entryPointIndex);
			}

			if (entryFilename.endsWith(internalPattern) && ("workshopdata." + key).equals(entry.getKey())) {
				String pwBase64 = entry.getValue();
				// Input that is not valid Base64 makes the decoder throw IllegalArgumentException,
				// not DtcoUpdateException.
				return Base64.getDecoder().decode(pwBase64);
			}
		}
		// An empty list or a list without a match ends here.
		throw new DtcoUpdateException("No entry for pattern " + pattern);
	}
}
