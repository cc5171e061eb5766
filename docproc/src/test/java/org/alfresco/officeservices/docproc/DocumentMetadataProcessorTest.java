/*
 * Round-trip tests for DocumentMetadataProcessor on OLE2 file systems and OOXML packages. Each
 * test builds an empty workbook or document and embeds ServerMetadata from the shared metadata
 * helper. Most then serialize and reparse through ole2 or ooxml before reading, so the assertions
 * see what reached the bytes rather than in-memory objects. The counting helpers check that a
 * second embed leaves the same number of content type entries while the newer value wins.
 */
package org.alfresco.officeservices.docproc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.POIXMLProperties;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.Entry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Test;
import org.w3c.dom.Element;

public class DocumentMetadataProcessorTest {

    /**
     * Both helpers build plain text properties that differ only in origin; server ones may be
     * read-only, custom ones are always writable.
     */
    private static DocumentProperty server(String name, String value, boolean readOnly) {
        return DocumentProperty.createTextDocumentProperty(name, name, null, DocumentPropertyOrigin.SERVER, false, readOnly, value, null, null, false);
    }

    private static DocumentProperty custom(String name, String value) {
        return DocumentProperty.createTextDocumentProperty(name, name, null, DocumentPropertyOrigin.CUSTOM, false, false, value, null, null, false);
    }

    /**
     * Every test shares content type Contract with id 0x0101009F and title Annual report, the
     * values the extract assertions compare against.
     */
    private static ServerMetadata metadata(DocumentProperty... props) {
        return new ServerMetadata("Contract", "0x0101009F", Arrays.asList(props), "Annual report");
    }

    /**
     * Writes the file system to bytes and parses a new one from them, so later reads fail if
     * embedMetadata changed only in-memory state.
     */
    private static POIFSFileSystem ole2(POIFSFileSystem fs) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        fs.writeFilesystem(out);
        return new POIFSFileSystem(new ByteArrayInputStream(out.toByteArray()));
    }

    private static POIFSFileSystem newOle2() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HSSFWorkbook workbook = new HSSFWorkbook();
        // Office writes both summary streams; a new POI workbook has them only when asked
        workbook.createInformationProperties();
        workbook.write(out);
        return new POIFSFileSystem(new ByteArrayInputStream(out.toByteArray()));
    }

    private static OPCPackage ooxml(OPCPackage pkg) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pkg.save(out);
        return OPCPackage.open(new ByteArrayInputStream(out.toByteArray()));
    }

    private static OPCPackage newOoxml() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new XWPFDocument().write(out);
        return OPCPackage.open(new ByteArrayInputStream(out.toByteArray()));
    }

    /**
     * Counts the entries directly under the root's MsoDataStore storage. POI's getEntry throws
     * FileNotFoundException when that storage is missing, which fails the test. The loop advances
     * with it.next() in its update clause, so count rises once per entry.
     */
    private static int msoDataStores(POIFSFileSystem fs) throws Exception {
        int count = 0;
        for (Iterator<Entry> it = ((DirectoryEntry) fs.getRoot().getEntry("MsoDataStore")).getEntries(); it.hasNext(); it.next()) {
            count++;
        }
        return count;
    }

    private static int customXmlItems(OPCPackage pkg) throws Exception {
        int count = 0;
        for (PackagePart part : pkg.getParts()) {
            // Matches the data parts only: /customXml/itemProps1.xml fails because P follows item
            // where the pattern needs digits.
            if (part.getPartName().getName().matches("/customXml/item\\d+\\.xml")) {
                count++;
            }
        }
        return count;
    }

    private static void assertItemIdsAreGuids(OPCPackage pkg) throws Exception {
        int count = 0;
        for (PackagePart part : pkg.getPartsByName(Pattern.compile("/customXml/itemProps\\d+\\.xml"))) {
            // The default DocumentBuilderFactory is not namespace aware, so getAttribute takes the
            // literal qualified name and finds the id only under the ds prefix.
            Element item = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(part.getInputStream()).getDocumentElement();
            // The pattern wants 36 characters of upper-case hex digits and hyphens inside braces,
            // the length of an 8-4-4-4-12 GUID (32 hex digits plus 4 hyphens). It does not check
            // where the hyphens fall, and lower-case hex fails.
            assertTrue(item.getAttribute("ds:itemID"), item.getAttribute("ds:itemID").matches("\\{[0-9A-F-]{36}\\}"));
            count++;
        }
        // One embed is expected to leave exactly three itemProps parts, matching the three items
        // counted in embeddingTwiceKeepsOneContentTypeDescription.
        assertEquals(3, count);
    }

    @Test
    public void embedsAndReadsOle2Metadata() throws Exception {
        POIFSFileSystem fs = newOle2();
        assertFalse(DocumentMetadataProcessor.hasServerProperties(fs));

        DocumentMetadataProcessor.embedMetadata(fs, metadata(server("Client", "ACME", false), custom("ContentTypeId", "0x0101009F")));
        fs = ole2(fs);

        Map<String, Object> props = DocumentMetadataProcessor.extractServerProperties(fs);
        assertEquals("ACME", props.get("Client"));
        assertEquals("Annual report", DocumentMetadataProcessor.extractTitle(fs));
        assertEquals("0x0101009F", DocumentMetadataProcessor.extractContentTypeId(fs));
        assertTrue(DocumentMetadataProcessor.hasServerProperties(fs));
    }

    @Test
    public void embedsAndReadsOoxmlMetadata() throws Exception {
        OPCPackage pkg = newOoxml();
        assertFalse(DocumentMetadataProcessor.hasServerProperties(pkg));

        DocumentMetadataProcessor.embedMetadata(pkg, metadata(server("Client", "ACME", false), custom("Project", "Apollo")));
        pkg = ooxml(pkg);

        assertEquals("ACME", DocumentMetadataProcessor.extractServerProperties(pkg).get("Client"));
        assertEquals("Annual report", DocumentMetadataProcessor.extractTitle(pkg));
        assertEquals("0x0101009F", DocumentMetadataProcessor.extractContentTypeId(pkg));
        assertTrue(DocumentMetadataProcessor.hasServerProperties(pkg));
        // Reads the custom property through POI's own custom properties part rather than through
        // DocumentMetadataProcessor, so the check does not depend on the processor's reading code.
        assertEquals("Apollo", new POIXMLProperties(pkg).getCustomProperties().getProperty("Project").getLpwstr());
        assertItemIdsAreGuids(pkg);
    }

    @Test
    public void ole2EmbedSkipsReadOnlyServerPropertiesAndRemovesNullCustomProperties() throws Exception {
        POIFSFileSystem fs = newOle2();
        DocumentMetadataProcessor.embedMetadata(fs, metadata(custom("Project", "Apollo")));
        assertFalse("no writable server property, no content type description", DocumentMetadataProcessor.hasServerProperties(fs));

        // Locked is read-only, so it is expected to stay out of the server properties. Project,
        // now with a null value, is expected to be absent after the round trip.
        DocumentMetadataProcessor.embedMetadata(fs, metadata(server("Locked", "x", true), custom("Project", null)));
        fs = ole2(fs);

        Map<String, Object> props = DocumentMetadataProcessor.extractServerProperties(fs);
        assertFalse(props.containsKey("Locked"));
        assertFalse(props.containsKey("Project"));
        assertFalse(DocumentMetadataProcessor.hasServerProperties(fs));
    }

    @Test
    public void embeddingTwiceKeepsOneContentTypeDescription() throws Exception {
        POIFSFileSystem fs = newOle2();
        DocumentMetadataProcessor.embedMetadata(fs, metadata(server("Client", "ACME", false)));
        fs = ole2(fs);
        DocumentMetadataProcessor.embedMetadata(fs, metadata(server("Client", "Globex", false)));
        fs = ole2(fs);
        // Three storages after two embeds, with Globex replacing ACME, means the second embed is
        // expected to overwrite the earlier entries rather than add a new set.
        assertEquals(3, msoDataStores(fs));
        assertEquals("Globex", DocumentMetadataProcessor.extractServerProperties(fs).get("Client"));

        OPCPackage pkg = newOoxml();
        DocumentMetadataProcessor.embedMetadata(pkg, metadata(server("Client", "ACME", false)));
        pkg = ooxml(pkg);
        DocumentMetadataProcessor.embedMetadata(pkg, metadata(server("Client", "Globex", false)));
        pkg = ooxml(pkg);
        assertEquals(3, customXmlItems(pkg));
        assertEquals("Globex", DocumentMetadataProcessor.extractServerProperties(pkg).get("Client"));
    }
}
