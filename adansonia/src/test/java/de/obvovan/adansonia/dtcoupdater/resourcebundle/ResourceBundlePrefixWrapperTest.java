package de.obvovan.adansonia.dtcoupdater.resourcebundle;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.junit.Test;

public class ResourceBundlePrefixWrapperTest {

	@Test
	public void prefixesKeysAndMarksMissingOnes() throws Exception {
		ResourceBundle wrapped = new ResourceBundlePrefixWrapper(
				new PropertyResourceBundle(new StringReader("LAUNCHER.SUCCESS=done\nSUCCESS=unprefixed")), "LAUNCHER.");
		// Only the prefixed key is read, and the unprefixed SUCCESS entry is ignored. A missing
		// key returns the prefixed name framed by ###.
		assertEquals("done", wrapped.getString("SUCCESS"));
		assertEquals("###LAUNCHER.MISSING###", wrapped.getString("MISSING"));
	}
}
