/*
 * JAXB adapter that writes a Path as its string form and parses it back with Paths.get, so a
 * relative path stays relative.
 */
package de.obvovan.adansonia.tools;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class PathAdapter extends XmlAdapter<String, Path> {

	@Override
	public String marshal(Path path) throws Exception {
		return path.toString();
	}

	@Override
	public Path unmarshal(String pathString) throws Exception {
		return Paths.get(pathString);
	}

}
