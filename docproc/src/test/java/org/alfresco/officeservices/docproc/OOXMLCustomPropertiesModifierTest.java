/*
 * Checks OOXMLCustomPropertiesModifier on an empty document's custom properties. Pids start at 2,
 * and each new one is the highest plus 1. A replaced property is removed and added again at the
 * end, and a null value removes it.
 */
package org.alfresco.officeservices.docproc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.apache.poi.POIXMLProperties;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Test;
import org.openxmlformats.schemas.officeDocument.x2006.customProperties.CTProperties;

public class OOXMLCustomPropertiesModifierTest {

    @Test
    public void replacesByNameAndNumbersPids() throws Exception {
        POIXMLProperties.CustomProperties cp = new XWPFDocument().getProperties().getCustomProperties();
        OOXMLCustomPropertiesModifier cpm = new OOXMLCustomPropertiesModifier(cp);
        CTProperties props = cp.getUnderlyingProperties();

        cpm.setProperty("a", "1");
        cpm.setProperty("b", "2");
        assertEquals(2, props.getPropertyArray(0).getPid());
        assertEquals(3, props.getPropertyArray(1).getPid());

        // replacing the highest pid gives it back, and moves the property to the end
        cpm.setProperty("b", "3");
        assertEquals(2, props.sizeOfPropertyArray());
        assertEquals(3, props.getPropertyArray(1).getPid());
        assertEquals("3", props.getPropertyArray(1).getLpwstr());

        // a holds pid 2, below the highest pid 3, so removing it frees nothing at the top and its
        // new pid is 3 + 1 = 4.
        cpm.setProperty("a", "4");
        assertEquals("a", props.getPropertyArray(1).getName());
        assertEquals(4, props.getPropertyArray(1).getPid());
        assertEquals(OOXMLCustomPropertiesModifier.FORMAT_ID, props.getPropertyArray(1).getFmtid());

        cpm.setProperty("b", null);
        assertEquals(1, props.sizeOfPropertyArray());
        assertFalse(cpm.contains("b"));
    }
}
