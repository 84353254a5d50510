package de.obvovan.tools.marshaller;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * JAXB reading and writing of XML files. A file that cannot be read fails with JAXBException too.
 */
public final class GenericMarshaller {

    private GenericMarshaller() {
    }

    public static <T> T unmarshall(Path path, Class<T> clazz) throws JAXBException {
        try (InputStream in = Files.newInputStream(path)) {
            // A new JAXBContext is built on every call. The cast throws ClassCastException if the
            // unmarshalled root is not a clazz.
            return clazz.cast(JAXBContext.newInstance(clazz).createUnmarshaller().unmarshal(in));
        } catch (IOException e) {
            // I/O failures, a missing file included, are rethrown as JAXBException so callers
            // handle a single exception type.
            throw new JAXBException("Failed to read " + path, e);
        }
    }

    public static <T> T unmarshallFromString(String xml, Class<T> clazz) throws JAXBException {
        return clazz.cast(JAXBContext.newInstance(clazz).createUnmarshaller().unmarshal(new StringReader(xml)));
    }

    public static void marshall(Path path, Object object) throws JAXBException {
        Marshaller marshaller = JAXBContext.newInstance(object.getClass()).createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        // Writing to path.toFile() creates the file or overwrites an existing one.
        marshaller.marshal(object, path.toFile());
    }
}
