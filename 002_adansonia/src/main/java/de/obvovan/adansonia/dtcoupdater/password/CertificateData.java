/*
 * Holds a JAXB-bound list of file entries, loaded from an XML string by load. A lookup returns the
 * Base64-decoded value of the first entry whose filename matches and whose key equals
 * "workshopdata." plus the requested key. Password lookups ignore the extension on both names,
 * while certificate lookups need the exact filename.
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

	public static CertificateData load(String fileContent) throws DtcoUpdateException {
		try {
			return (CertificateData) GenericMarshaller.unmarshallFromString(fileContent, CertificateData.class);
		} catch (JAXBException e2) {
			throw new DtcoUpdateException("Failed to load CertificateData", e2);
		}
	}

	public String getPasswordForFilename(String filename) throws DtcoUpdateException {
		// The decoded bytes become a String in the platform default charset.
		return new String(getDataForName(filename, "workshopPassword", true));
	}

	public byte[] getFileForFilename(String filename) throws DtcoUpdateException {
		return getDataForName(filename, "workshopCertificates");
	}

	private byte[] getDataForName(String filename, String key) throws DtcoUpdateException {
		return getDataForName(filename, key, false);
	}

	/**
	 * With cutFilenameEnding, only the text after the last dot is dropped, so "abc.p12" and
	 * "abc.pwd" both compare as "abc". A name without a dot stays whole.
	 */
	private byte[] getDataForName(String filename, String key, Boolean cutFilenameEnding) throws DtcoUpdateException {
		for (FileEntry entry : getFileList()) {
			String entryFilename = entry.getFilename();
			String givenFilename = filename;
			if (cutFilenameEnding) {
				Integer entryPointIndex = entryFilename.lastIndexOf(".");
				if (!entryPointIndex.equals(-1)) {
					entryFilename = entryFilename.substring(0, entryPointIndex);
				}
				Integer givenPointIndex = givenFilename.lastIndexOf(".");
				if (!givenPointIndex.equals(-1)) {
					givenFilename = givenFilename.substring(0, givenPointIndex);
				}
			}
			if (entryFilename.equals(givenFilename) && ("workshopdata." + key).equals(entry.getKey())) {
				String pwBase64 = entry.getValue();
				return Base64.getDecoder().decode(pwBase64);
			}
		}
		// When nothing matches, this throws instead of returning null.
		throw new DtcoUpdateException("No entry filename " + filename + " and key " + key);
	}

}
