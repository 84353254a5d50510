package de.obvovan.adansonia.dtcoupdate.updatematrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.obvovan.adansonia.dtcoupdate.updatematrix.UpdateMatrix.UpdateMatrixEntry;

import org.junit.Test;

public class UpdateMatrixTest {

    @Test
    public void findsEntryByDtcoVersion() throws Exception {
        // dtco_version is hex text, and lowercase "f1a0" must match the short 0xF1A0, which is
        // negative (-3680).
        UpdateMatrix matrix = UpdateMatrix.load("<updatematrix>"
                + "<entry dtco_version=\"0102\" cert_file=\"r2.cert\" update_file=\"r2.upf\"/>"
                + "<entry dtco_version=\"f1a0\" cert_file=\"r3.cert\" update_file=\"r3.zip\"/>"
                + "</updatematrix>");

        UpdateMatrixEntry entry = matrix.checkUpdateMatrix((short) 0xF1A0).get();
        assertEquals("r3.cert", entry.getCertFileName());
        assertEquals("r3.zip", entry.getUpdateFileName());
        assertFalse(matrix.checkUpdateMatrix((short) 0x0103).isPresent());
    }
}
