/*
 * JAXB adapter storing a Locale in XML as its language tag and reading it back.
 */
package de.obvovan.adansonia.tools;

import java.util.Locale;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class LocaleAdapter extends XmlAdapter<String, Locale> {

	@Override
	public String marshal(Locale locale) throws Exception {
		return locale.toLanguageTag();
	}

	@Override
	public Locale unmarshal(String localeString) throws Exception {
		Locale locale = Locale.forLanguageTag(localeString);
		// only locales with a country are accepted
		if (locale.getCountry() == null || locale.getCountry().isEmpty()) {
			// A tag such as "de" has an empty country and yields null, while "de-DE" yields a
			// locale.
			return null;
		}
		return Locale.forLanguageTag(localeString);
	}

}
