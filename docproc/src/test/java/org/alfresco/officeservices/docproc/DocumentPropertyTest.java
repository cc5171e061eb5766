/*
 * Checks how DocumentProperty turns values into strings for the XML and OLE property formats, and
 * how the decimals setting rounds a number and its bounds.
 */
package org.alfresco.officeservices.docproc;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

public class DocumentPropertyTest {

    private static DocumentProperty number(Number value, int decimals, Number min, Number max) {
        return DocumentProperty.createNumberDocumentProperty("n", "n", null, DocumentPropertyOrigin.SERVER, false, false, value, decimals, min, max);
    }

    @Test
    public void formatsEachTypeForXmlAndOle() {
        assertEquals("42", number(42, 2, null, null).getFormattedValueString(PropertyFormat.XML));
        // OLE output carries 13 digits after the point. -3.14159 with 2 decimals is first rounded
        // to -3.14, then padded with zeros to -3.1400000000000.
        assertEquals("42.0000000000000", number(42, 2, null, null).getFormattedValueString(PropertyFormat.OLE));
        assertEquals("-3.1400000000000", number(-3.14159, 2, null, null).getFormattedValueString(PropertyFormat.OLE));
        // 12345678901234567 is above 2^53, so passing it through double would change its last
        // digit; decimals 0 gives no fractional part.
        assertEquals("12345678901234567", number(12345678901234567L, 0, null, null).getFormattedValueString(PropertyFormat.OLE));

        DocumentProperty yes = DocumentProperty.createBooleanDocumentProperty("b", "b", null, DocumentPropertyOrigin.SERVER, false, false, Boolean.TRUE);
        assertEquals("1", yes.getFormattedValueString(PropertyFormat.OLE));
        assertEquals("true", yes.getFormattedValueString(PropertyFormat.XML));
        DocumentProperty no = DocumentProperty.createBooleanDocumentProperty("b", "b", null, DocumentPropertyOrigin.SERVER, false, false, Boolean.FALSE);
        assertEquals("0", no.getFormattedValueString(PropertyFormat.OLE));
        assertEquals("false", no.getFormattedValueString(PropertyFormat.XML));

        DocumentProperty date = DocumentProperty.createDateTimeDocumentProperty("d", "d", null, DocumentPropertyOrigin.SERVER, false, false, new Date(1500L),
                DocumentPropertyDateFormat.DATE_ONLY);
        // 1500 ms prints as second 01, so the half second is dropped. The time part stays in OLE
        // output even though the format is DATE_ONLY.
        assertEquals("1970-01-01T00:00:01Z", date.getFormattedValueString(PropertyFormat.OLE));

        DocumentProperty nothing = DocumentProperty.createTextDocumentProperty("t", "t", null, DocumentPropertyOrigin.SERVER, false, false, null, null, null, false);
        assertEquals("", nothing.getFormattedValueString(PropertyFormat.XML));
    }

    @Test
    public void decimalsRoundTheValueAndTheBounds() {
        DocumentProperty p = number(2.5, 0, 0.5, 9.75);
        // Rounding is half-even: 2.5 gives 2 and the bound 0.5 gives 0, while 9.75 gives 10.
        assertEquals("2", p.getFormattedValueString(PropertyFormat.XML));
        assertEquals("0", p.getFormattedMinValueString());
        assertEquals("10", p.getFormattedMaxValueString());
        assertEquals("3.14", number(3.14159, 2, null, null).getFormattedValueString(PropertyFormat.XML));
        assertEquals("", number(1, 0, null, null).getFormattedMinValueString());
    }
}
