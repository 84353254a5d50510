package de.obvovan.adansonia.dtcoupdater.password;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import de.obvovan.adansonia.dtcoupdate.DtcoUpdateException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

public class CertificateDataTest {

	/**
	 * Builds one fileentry. The key gets the "workshopdata." prefix, and the value is the Base64
	 * of its UTF-8 bytes.
	 */
	private static String entry(String file, String key, String value) {
		return "<fileentry><filename>" + file + "</filename><key>workshopdata." + key + "</key><value>"
				+ Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)) + "</value></fileentry>";
	}

	@Test
	public void matchesEntriesByNameWithoutExtensionAndByKey() throws Exception {
		CertificateData data = CertificateData.load("<properties>"
				+ entry("certs/DTCO_R2_demo.crt", "workshopCertificates", "cert2")
				+ entry("certs/DTCO_R2_demo.crt", "workshopPassword", "pw2")
				+ entry("DTCO_R3_demo.crt", "workshopPassword", "pw3")
				+ entry("DTCO_R3_demo.crt", "workshopCertificates", "cert3") + "</properties>");

		// The lookup ignores the directory in the stored name. It also ignores the extension of
		// the queried name, so ".crt", ".key" and no extension all find the same entry. Entry
		// order within a file does not matter, and an unknown name throws.
		assertArrayEquals("cert2".getBytes(StandardCharsets.UTF_8), data.getCertificateFileForFilename("DTCO_R2_demo.crt"));
		assertEquals("pw2", data.getPasswordForFilename("DTCO_R2_demo.crt"));
		assertEquals("pw3", data.getPasswordForFilename("DTCO_R3_demo.key"));
		assertArrayEquals("cert3".getBytes(StandardCharsets.UTF_8), data.getCertificateFileForFilename("DTCO_R3_demo"));
		assertThrows(DtcoUpdateException.class, () -> data.getPasswordForFilename("DTCO_R4_demo.crt"));
	}
}
