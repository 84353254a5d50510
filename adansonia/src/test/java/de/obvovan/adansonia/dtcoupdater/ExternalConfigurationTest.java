package de.obvovan.adansonia.dtcoupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExternalConfigurationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void savedAndLoadedWithAdapters() throws Exception {
		Path file = tmp.getRoot().toPath().resolve("config.xml");
		ExternalConfiguration config = new ExternalConfiguration(file);
		config.setUserId("me_PC");
		config.setLocale(Locale.GERMANY);
		config.setZip5Override(Paths.get("override", "zip5.zip"));
		// The zip5 hash stays unset so its loaded default is checked.
		config.setZip7Hash("AB12");
		config.save();

		ExternalConfiguration loaded = ExternalConfiguration.load(file);
		assertEquals("me_PC", loaded.getUserId());
		assertEquals(Locale.GERMANY, loaded.getLocale());
		assertEquals(Paths.get("override", "zip5.zip"), loaded.getZip5Override());
		// An unset hash loads as an empty string, not null.
		assertEquals("", loaded.getZip5Hash());
		assertEquals("AB12", loaded.getZip7Hash());
		assertFalse(loaded.getSkipUpdate());
		// The file's own path is not written into it.
		assertFalse(Files.readString(file).contains("filepathInternal"));
		// The root element name is checked exactly as spelled.
		assertTrue(Files.readString(file).contains("<externalCongfiguration>"));

		// save() writes back to the loaded file; a locale without country reads as none
		loaded.setSkipUpdate(true);
		loaded.setLocale(Locale.GERMAN);
		loaded.save();
		assertTrue(ExternalConfiguration.load(file).getSkipUpdate());
		assertNull(ExternalConfiguration.load(file).getLocale());
	}
}
