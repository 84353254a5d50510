package de.obvovan.adansonia.dtcoupdate.updatematrix;

import de.obvovan.adansonia.dtcoupdate.Helper;
import de.obvovan.tools.marshaller.GenericMarshaller;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Which certificate and update file belong to a DTCO software version, e.g.
 * &lt;updatematrix&gt;&lt;entry dtco_version="0F2A" cert_file="a.cert" update_file="b.upf"/&gt;&lt;/updatematrix&gt;.
 */
@XmlRootElement(name = "updatematrix")
@XmlAccessorType(XmlAccessType.FIELD)
public class UpdateMatrix {

    /**
     * The initializer keeps this non-null when the XML has no entry elements.
     */
    @XmlElement(name = "entry")
    private List<UpdateMatrixEntry> entries = new ArrayList<>();

    public static UpdateMatrix load(String xmlText) throws JAXBException {
        return GenericMarshaller.unmarshallFromString(xmlText, UpdateMatrix.class);
    }

    /**
     * The entry whose version equals the given one written as four hex digits, case ignored.
     */
    public Optional<UpdateMatrixEntry> checkUpdateMatrix(short dtcoSoftwareVersion) {
        String version = Helper.convertDtcoVersionToString(dtcoSoftwareVersion);
        // When versions repeat, the first entry wins. An entry without dtco_version never matches.
        return entries.stream().filter(e -> version.equalsIgnoreCase(e.dtcoVersion)).findFirst();
    }

    /**
     * JAXB fills these fields from attributes; a missing attribute leaves its field null.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class UpdateMatrixEntry {
        @XmlAttribute(name = "dtco_version")
        private String dtcoVersion;
        @XmlAttribute(name = "cert_file")
        private String certFileName;
        @XmlAttribute(name = "update_file")
        private String updateFileName;

        public String getCertFileName() {
            return certFileName;
        }

        public String getUpdateFileName() {
            return updateFileName;
        }
    }
}
