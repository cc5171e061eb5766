/*
 * Writes a document title, a content type and server properties into an Office file and prints
 * what reads back from the written copy. main turns the command line into ServerMetadata, then
 * picks the OOXML package route or the OLE2 route by the input name. Each route embeds into the
 * output file and saves it. It then reopens that saved file and passes the four extracted values
 * to print.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.alfresco.officeservices.docproc.DocumentMetadataProcessor;
import org.alfresco.officeservices.docproc.DocumentProperty;
import org.alfresco.officeservices.docproc.DocumentPropertyOrigin;
import org.alfresco.officeservices.docproc.ServerMetadata;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Example: embeds a title, a content type and server properties into an OLE2 (.doc, .xls) or
 * OOXML (.docx, .xlsx) document, then reads them back from the written file.
 * Usage: EmbedMetadata in out title contentTypeName contentTypeId [NAME=VALUE...]
 */
public class EmbedMetadata {
    public static void main(String[] args) throws Exception {
        List<DocumentProperty> props = new ArrayList<DocumentProperty>();
        // Arguments from index 5 on are NAME=VALUE pairs. The split limit of 2 keeps any later '='
        // in the value, so Client=A=B gives name Client and value A=B. An argument with no '=' has
        // no pair[1] and ends the program with ArrayIndexOutOfBoundsException.
        for (int i = 5; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            props.add(DocumentProperty.createTextDocumentProperty(pair[0], pair[0], null, DocumentPropertyOrigin.SERVER, false, false, pair[1], null, null, false));
        }
        // OLE2 files keep the content type id as a custom property
        props.add(DocumentProperty.createTextDocumentProperty("ContentTypeId", "ContentTypeId", null, DocumentPropertyOrigin.CUSTOM, false, false, args[4], null, null, false));
        // Constructor order is content type name, content type id, properties, title, which is why
        // the arguments go in as 3, 4 and 2.
        ServerMetadata metadata = new ServerMetadata(args[3], args[4], props, args[2]);

        // Any input name that ends in x after lowercasing, such as .docx or .XLSX, is opened as a
        // package; every other name is parsed as OLE2.
        if (args[0].toLowerCase().endsWith("x")) {
            // OPCPackage.open on a path edits that file in place, so the input is copied to the
            // output first; close then saves the changes there.
            Files.copy(Paths.get(args[0]), Paths.get(args[1]), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            OPCPackage pkg = OPCPackage.open(args[1]);
            DocumentMetadataProcessor.embedMetadata(pkg, metadata);
            pkg.close();

            pkg = OPCPackage.open(args[1]);
            print(DocumentMetadataProcessor.extractServerProperties(pkg), DocumentMetadataProcessor.extractTitle(pkg),
                    DocumentMetadataProcessor.extractContentTypeId(pkg), DocumentMetadataProcessor.hasServerProperties(pkg));
            // revert closes the reopened package without saving, so reading it back does not
            // rewrite the file.
            pkg.revert();
        } else {
            POIFSFileSystem fs;
            try (InputStream in = new FileInputStream(args[0])) {
                // POIFSFileSystem reads the whole stream into memory, so the input can be closed
                // before embedding and writing.
                fs = new POIFSFileSystem(in);
            }
            DocumentMetadataProcessor.embedMetadata(fs, metadata);
            try (OutputStream out = new FileOutputStream(args[1])) {
                fs.writeFilesystem(out);
            }

            try (InputStream in = new FileInputStream(args[1])) {
                fs = new POIFSFileSystem(in);
                print(DocumentMetadataProcessor.extractServerProperties(fs), DocumentMetadataProcessor.extractTitle(fs),
                        DocumentMetadataProcessor.extractContentTypeId(fs), DocumentMetadataProcessor.hasServerProperties(fs));
            }
        }
    }

    private static void print(Object serverProperties, String title, String contentTypeId, boolean hasServerProperties) {
        System.out.println("server properties: " + serverProperties);
        System.out.println("title: " + title);
        System.out.println("content type id: " + contentTypeId);
        System.out.println("has server properties: " + hasServerProperties);
    }
}
