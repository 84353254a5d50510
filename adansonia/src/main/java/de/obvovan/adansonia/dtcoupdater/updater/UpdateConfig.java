package de.obvovan.adansonia.dtcoupdater.updater;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The update.xml beside data.zip in a downloaded package: &lt;update&gt;&lt;hash&gt;Base64 of the
 * package hash&lt;/hash&gt;&lt;/update&gt;.
 */
@XmlRootElement(name = "update")
public class UpdateConfig {
	/**
	 * Base64 text; UpdaterService converts it to upper-case hex before storing it.
	 */
	private String hash;

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}
}
