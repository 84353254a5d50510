package de.obvovan.adansonia.dtcoupdater.password;

/**
 * One entry of the workshop data: the file it belongs to, the kind of data (key) and the data
 * itself, Base64 encoded (value).
 */
public class FileEntry {
	/**
	 * JAXB binds these through the getter and setter pairs. With no annotations, the element names
	 * are the property names.
	 */
	private String filename;
	private String key;
	private String value;

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
