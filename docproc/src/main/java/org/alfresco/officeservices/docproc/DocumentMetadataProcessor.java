/*
 * Reads and writes SharePoint-style document metadata inside OLE2 compound files (through POIFS
 * and HPSF) and OOXML packages (through OpenXML4J). The embedMetadata overloads first store the
 * standard and custom properties. They then delete any earlier SharePoint content-type blocks and,
 * when server properties call for it, generate fresh XML items: in OLE2 as randomly named
 * directories under MsoDataStore, in OOXML as numbered customXml item and itemProps parts linked
 * from the main document part. The extract and has methods read the same structures back, finding
 * items by the namespace declared on their root element. All generated XML is built in memory as
 * UTF-8 and handed on as byte-array streams, and no state is kept between calls apart from the
 * shared logger.
 */
package org.alfresco.officeservices.docproc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.apache.poi.POIXMLProperties;
import org.apache.poi.hpsf.CustomProperties;
import org.apache.poi.hpsf.CustomProperty;
import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hpsf.HPSFException;
import org.apache.poi.hpsf.PropertySet;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackageRelationshipCollection;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.Entry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.xmlbeans.XmlException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Processes metadata embedded with OLE2 or OOXML documents that
 * use the SharePoint content type structures.
 * 
 * This class reads/writes the document metadata from/to 
 * POIFS OLE2 or OOXML file systems provided.
 * 
 * The "driver" level entry points of embedMetadata,
 * extractServerProperties, and extractTitle handle all of the
 * individual steps to complete given use cases.  
 */
public class DocumentMetadataProcessor {

	/**
	 * Shared by the methods that log a failure and carry on instead of throwing: deleting old data
	 * stores and checking a package for server properties.
	 */
	private static Logger logger = Logger.getLogger("aoservices-err.DocumentPropertiesProcessor");
	
	/**
	 * Namespace of the schema that defines the server properties (imported under the ns2 prefix in
	 * the content type schema) and of every value element written by generateOOXMLProperties_Item,
	 * so the definitions and the values meet only through this one string.
	 */
	public static final String TARGET_NAMESPACE = "0e656187-b300-4fb0-8bf4-3a50f872073c";
	
    /**
     * Root namespaces used to recognise existing items through getRootNamespace; the OOXML removal
     * matches the properties, content type, form and customXsn namespaces case-sensitively, while
     * the OLE2 removal matches content type, form, long properties and customXsn ignoring case.
     */
    public static final String ROOTNAMESPACE_OOXMLROPERTIES = "http://schemas.microsoft.com/office/2006/metadata/properties";
    public static final String ROOTNAMESPACE_CONTENTTYPESCHEMA = "http://schemas.microsoft.com/office/2006/metadata/contentType"; 
    public static final String ROOTNAMESPACE_CUSTOMXSN = "http://schemas.microsoft.com/office/2006/metadata/customXsn"; 
    public static final String ROOTNAMESPACE_FORMTEMPLATES = "http://schemas.microsoft.com/sharepoint/v3/contenttype/forms"; 
    public static final String ROOTNAMESPACE_LONGPROPERTIES = "http://schemas.microsoft.com/office/2006/metadata/longProperties";
    
    /**
     * Item identifiers written by generateDataStoreProperties into the companion of each generated
     * item, one per kind: schema, forms, long properties (OLE2 only) and property values (OOXML
     * only).
     */
    private static final String ITEMID_CONTENTTYPESCHEMA = "{BEF9D655-6DAB-4294-9728-317ECE650505}";
    private static final String ITEMID_FORMTEMPLATES     = "{032504F6-3063-47D8-A3EF-2F93DBF9AA00}";
    private static final String ITEMID_LONGPROPERTIES    = "{9A8322F7-E607-4FE3-A018-B27FCA92CAB1}";
    private static final String ITEMID_OOXMLPROPERTIES   = "{CACABB1C-8557-404A-94A3-76224CD69B16}";
	
	/**
	 * Every member is static, so no instance is ever needed.
	 */
	private DocumentMetadataProcessor() {
    	
    }
    
    /**
     * Writes metadata into an OLE2 file system in two steps. Each property goes into the
     * DocumentSummaryInformation custom properties under its display name, or is removed from them
     * when its value is null; server values use the OLE format, all others the XML format, and
     * read-only server properties are skipped entirely. The title goes into SummaryInformation
     * only when non-null. Last, old MsoDataStore items are removed and new ones added only if at
     * least one writable server property was seen. Both summary streams must already exist,
     * because the readers throw when they are missing.
     */
    public static void embedMetadata(
    			POIFSFileSystem poiFS, 
    			ServerMetadata serverMetadata) 
    	throws  IOException, 
    			HPSFException {
    	
    	// Part 1: Provide SummaryInformation metadata

        DocumentSummaryInformation dsi = getDocumentSummaryInformation(poiFS);
        // Starts from the existing custom properties so that entries not named in serverMetadata
        // survive the rewrite.
        CustomProperties customProperties = dsi.getCustomProperties();
       	if (customProperties == null) {
       		customProperties = new CustomProperties();
       	}

       	// Set only by a server property that is not read-only; it decides whether a new
       	// MsoDataStore block is built after the old one is removed.
       	boolean hasServerProperties = false;
       	for (DocumentProperty docProp : serverMetadata.getProperties()) {
       		if (docProp.getOrigin() == DocumentPropertyOrigin.SERVER) {
       			if (docProp.isReadOnly()) {
       				continue;
       			} else {
       				hasServerProperties = true;
       			}
       		}
       		// Applies to every origin: a null value deletes any stale entry with the same display
       		// name instead of storing a null.
       		if (docProp.getValue() == null) {
       			customProperties.remove(docProp.getDisplayName());
       		} else {
       			customProperties.put(
       				docProp.getDisplayName(),
       				docProp.getFormattedValueString(
       						(docProp.getOrigin() == DocumentPropertyOrigin.SERVER) ?
       								PropertyFormat.OLE :
       								PropertyFormat.XML
       						));
       		}
       	}
       	dsi.setCustomProperties(customProperties);
        // Overwrites the stream of that name in the root directory; the changes above reach the
        // file system only from here.
        dsi.write(poiFS.getRoot(), DocumentSummaryInformation.DEFAULT_STREAM_NAME);
        
        if (serverMetadata.getTitle() != null) {
        	SummaryInformation si = getSummaryInformation(poiFS);
        	si.setTitle(serverMetadata.getTitle());
        	si.write(poiFS.getRoot(), SummaryInformation.DEFAULT_STREAM_NAME);
        }
    	
        // Part 2: Provide Server Metadata Contained in Extensions
        
    	removeExistingSharepointContentTypeDescription(poiFS);
		
		// Old blocks are removed before this check in every case, so a document whose server
		// properties are all read-only or absent ends up with no SharePoint block at all.
		if (hasServerProperties) {
			embedSharepointContentTypeDescription(poiFS, serverMetadata);
		}
		
     }


    /**
     * Writes metadata into an OOXML package. Custom-origin properties go to the custom properties
     * part keyed by their internal name (not the display name used for OLE2), server-origin ones
     * only set the flag, and other origins are ignored; the title is set on the core properties
     * when non-null, and commit writes both parts. Then the main document part is found through
     * the package officeDocument relationship, its previous SharePoint customXml parts are
     * removed, and new ones are added if any server property exists, read-only ones included.
     */
    public static void embedMetadata(
    			OPCPackage pkg, 
    			ServerMetadata serverMetadata) 
    	throws  IOException, 
    			HPSFException, 
    			OpenXML4JException, 
    			XmlException, 
    			ParserConfigurationException, 
    			SAXException {
    	
    	// Part 1: Provide Standard-Defined Core and Custom Properties
    	
        POIXMLProperties props = new POIXMLProperties(pkg);
        // Wraps the package's custom properties so setProperty can add or replace a value by name.
        OOXMLCustomPropertiesModifier cpm = new OOXMLCustomPropertiesModifier(props.getCustomProperties());
        
       	boolean hasServerProperties = false;
       	for (DocumentProperty docProp : serverMetadata.getProperties()) {
       		if (docProp.getOrigin() == DocumentPropertyOrigin.SERVER) {
       			hasServerProperties = true;
       			continue;
       		} else if (docProp.getOrigin() == DocumentPropertyOrigin.CUSTOM) {
           		cpm.setProperty(docProp.getName(), docProp.getFormattedValueString(PropertyFormat.XML));
       		} else {
       			// Properties of any other origin are ignored
       			continue;
       		}
       	}
        
        if (serverMetadata.getTitle() != null) {
        	props.getCoreProperties().setTitle(serverMetadata.getTitle());
        }
       	
       	// Runs before the customXml parts are touched, so the core and custom property changes are
       	// stored in the package first.
       	props.commit();
        
       	// Part 2: Provide Server-Defined Properties and Server-Contributed Content Types
       	
       	// First, find the office document main part reference in the package
       	
		PackagePart officeDocumentPart = null;
		PackageRelationshipCollection officeDocumentCollection =
			pkg.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument");
		// Exactly one officeDocument relationship is required; with none or several, the part
		// stays null and the whole customXml step below is skipped.
		if (officeDocumentCollection.size() == 1) {
			PackageRelationship officeDocumentRel = officeDocumentCollection.getRelationship(0);
			URI officeDocumentPartURI = officeDocumentRel.getTargetURI();
			if (officeDocumentPartURI != null) {
				// Turns the relationship target into a part name so the part can be fetched;
				// getPart gives null when no part has that name.
				PackagePartName pnOfficeDocument = PackagingURIHelper.createPartName(officeDocumentPartURI);
				officeDocumentPart = pkg.getPart(pnOfficeDocument);
			}
		}
		
		// Remove existing content types and related properties
		// and install the new block in their place

		if (officeDocumentPart != null) {
			removeExistingSharepointContentTypeDescription(pkg, officeDocumentPart);
			
	 		if (hasServerProperties) {
				embedSharepointContentTypeDescription(pkg, officeDocumentPart, serverMetadata);
			}
		}
		
     }

    
    /**
     * Returns every custom property of the DocumentSummaryInformation as a map of name to raw
     * value, with no filtering by origin, or null when there are no custom properties. A missing
     * summary stream surfaces as an exception from getDocumentSummaryInformation rather than as
     * null.
     */
    public static Map<String, Object> extractServerProperties(POIFSFileSystem poiFS) 
    	throws IOException, HPSFException {
    	DocumentSummaryInformation dsi = getDocumentSummaryInformation(poiFS);
    	if (dsi == null) {
    		return null;
    	}
    	CustomProperties customProperties = dsi.getCustomProperties();
    	if (customProperties == null) {
    		return null;
    	}
    	Map<String, Object> result = new HashMap<String, Object>();
    	// When two properties share a name, the later one put wins.
    	for (CustomProperty cp : customProperties.values()) {
    		result.put(cp.getName(), cp.getValue());
    	}
    	return result;
	}

    
    /**
     * Reads server property values from the customXml item whose root declares the properties
     * namespace, and returns null when no such item exists. Only the first documentManagement
     * element is used, and each child element becomes an entry of its node name to the value of
     * its first child node; for example <Owner xmlns="...">Ann</Owner> gives "Owner" mapped to
     * "Ann", while an empty or nil element has no child and is left out of the map.
     */
    public static Map<String, String> extractServerProperties(OPCPackage pkg) 
    	throws InvalidFormatException, 
    		   ParserConfigurationException, 
    		   SAXException, 
    		   IOException {
    	
    	Document xmlDocument = findCustomXmlDocumentByRootNamespace(
	 			pkg, 
	 			ROOTNAMESPACE_OOXMLROPERTIES);
    	
    	if (xmlDocument == null) {
    		return null;
    	}

    	Map<String, String> result = new HashMap<String, String>();
    	
    	Element rootElement = xmlDocument.getDocumentElement();
		// Matches the tag name as written, prefix included, and searches all descendants of the
		// root.
		NodeList dmNodes = rootElement.getElementsByTagName("documentManagement");
		
		if (dmNodes.getLength() > 0) {
			Element dmElement = (Element)dmNodes.item(0);
			NodeList propElementsList = dmElement.getChildNodes();
			
			for (int pi=0; pi<propElementsList.getLength(); pi++) {
				Node n = propElementsList.item(pi);
				// Child nodes include the whitespace text between elements, which this test skips.
				if (n instanceof Element) {
					Element propertyElement = (Element) n;
					if (null != propertyElement) {
						Node childNode = propertyElement.getFirstChild();
						if (null != childNode) {
							result.put(propertyElement.getNodeName(), childNode.getNodeValue());
						}
					}
				}
			}
		}
		return result;
	}

    
    /**
     * Reads the title from the SummaryInformation stream, throwing when that stream is missing.
     */
    public static String extractTitle(POIFSFileSystem poiFS)
    	throws IOException, HPSFException {
    	return getSummaryInformation(poiFS).getTitle();
	}

    
    /**
     * Reads the title from the package core properties part.
     */
    public static String extractTitle(OPCPackage pkg)
    	throws IOException, 
    		   OpenXML4JException, 
    		   XmlException {
    	POIXMLProperties props = new POIXMLProperties(pkg);
    	return props.getCoreProperties().getTitle();
	}

    
    /**
     * Returns the ContentTypeId custom property of the DocumentSummaryInformation, or null when
     * there are no custom properties or the value is absent or not a String.
     */
    public static String extractContentTypeId(POIFSFileSystem poiFS) 
        	throws IOException, HPSFException {
	        	
	    DocumentSummaryInformation dsi = getDocumentSummaryInformation(poiFS);
	   	if (dsi == null) {
	   		return null;
	   	}
	   	CustomProperties customProperties = dsi.getCustomProperties();
    	if (customProperties == null) {
    		return null;
    	}
	    // Attempt to pull out legacy base representation
	    Object contentTypeIdValue = customProperties.get("ContentTypeId");
	    // instanceof is false for null, so an absent property also ends in null here.
	    if (contentTypeIdValue instanceof String) {
	        return (String)contentTypeIdValue;
	    } else {
	    	return null;
	    }
	}

    
    /**
     * Returns the ma:contentTypeID attribute of the root of the customXml item whose root declares
     * the content type namespace, or null when there is no such item or its root is not literally
     * named ct:contentTypeSchema. A root without that attribute gives the empty string, as DOM
     * getAttribute does.
     */
    public static String extractContentTypeId(OPCPackage pkg)
    		throws InvalidFormatException, 
    			   ParserConfigurationException, 
    			   SAXException, 
    			   IOException {
    	
    	Document xmlDocument = findCustomXmlDocumentByRootNamespace(
	 			pkg, 
	 			ROOTNAMESPACE_CONTENTTYPESCHEMA);
    	
    	if (xmlDocument == null) {
    		return null;
    	}
    	
    	// Given that we found this document, it should be a simple matter
    	// to extract the ma:contentTypeID attribute from the root schema element.
    	
    	Element rootElement = xmlDocument.getDocumentElement();
    	if (rootElement.getNodeName().equals("ct:contentTypeSchema")) {
    		return rootElement.getAttribute("ma:contentTypeID");
    	}

    	return null;
	}

    
    /**
     * Opens the root entry of the standard name and parses it as a property set. getEntry throws
     * FileNotFoundException when the stream is absent, and a directory of that name is rejected
     * the same way, so callers never receive null. The stream is closed in finally even when
     * parsing fails.
     */
    private static DocumentSummaryInformation getDocumentSummaryInformation(
    			POIFSFileSystem poiFS) 
    	throws IOException, HPSFException {
        Entry dsiEntry = poiFS.getRoot().getEntry(DocumentSummaryInformation.DEFAULT_STREAM_NAME);
        if (!dsiEntry.isDocumentEntry())
            throw new FileNotFoundException(
                    "not a document stream: \"" +
                    DocumentSummaryInformation.DEFAULT_STREAM_NAME + "\"");
        DocumentInputStream in = new DocumentInputStream((DocumentEntry) dsiEntry);
        try {
        	return new DocumentSummaryInformation(new PropertySet(in));
        } finally {
            if (null != in) {
            	in.close();
            }
        }
    }

    
    /**
     * Same pattern as getDocumentSummaryInformation, applied to the SummaryInformation stream that
     * holds the title.
     */
    private static SummaryInformation getSummaryInformation(
    			POIFSFileSystem poiFS) 
    	throws IOException, HPSFException {
        Entry siEntry = poiFS.getRoot().getEntry(SummaryInformation.DEFAULT_STREAM_NAME);
        if (!siEntry.isDocumentEntry())
            throw new FileNotFoundException(
                    "not a document stream: \"" +
                    SummaryInformation.DEFAULT_STREAM_NAME + "\"");
        DocumentInputStream in = new DocumentInputStream((DocumentEntry) siEntry);
        try {
        	return new SummaryInformation(new PropertySet(in));
        } finally {
        	if (null != in) {
            	in.close();
            }
        }
    }
    
    
    /**
     * Adds three new data stores under MsoDataStore, creating that directory when it is missing,
     * each with an Item document holding the XML and a Properties document holding its item
     * identifier. The schema uses the OLE target, so read-only server properties are left out of
     * it, and no values item is written because the OLE2 path keeps values in the summary custom
     * properties. It must follow removeExistingSharepointContentTypeDescription, since names are
     * random and nothing here replaces an older store.
     */
    private static void embedSharepointContentTypeDescription(
    			POIFSFileSystem poiFS,
    			ServerMetadata serverMetadata) 
    	throws IOException, HPSFException {

    	// Create the directory storage for OLE embedded, SharePoint-compliant metadata

    	DirectoryEntry msoDataStoreEntry = null;
    	try {
    		// Attempt to open the existing MsoDataStore entry;
    		// valid documents can already have it
    		msoDataStoreEntry = (DirectoryEntry)poiFS.getRoot().getEntry("MsoDataStore");
    	} catch (FileNotFoundException fnfe) {
    		// Reached when the root has no entry of that name yet.
    		msoDataStoreEntry = poiFS.getRoot().createDirectory("MsoDataStore");
    	}
    	
    	// Generate three DataStores in proper directories inside MsoDataStore.  Each data store
    	// will have two entries - Item and Properties.

    	DirectoryEntry contentTypeSchemaDataStore = createNewDataStore(msoDataStoreEntry);
    	contentTypeSchemaDataStore.createDocument("Item", generateContentTypeSchema_Item(serverMetadata, TargetFileFormat.OLE));
    	contentTypeSchemaDataStore.createDocument("Properties", generateDataStoreProperties(ITEMID_CONTENTTYPESCHEMA));
    	
    	DirectoryEntry formTemplatesDataStore = createNewDataStore(msoDataStoreEntry);
    	formTemplatesDataStore.createDocument("Item", generateFormTemplates_Item(serverMetadata));
    	formTemplatesDataStore.createDocument("Properties", generateDataStoreProperties(ITEMID_FORMTEMPLATES));
    	
    	DirectoryEntry longPropertiesDataStore = createNewDataStore(msoDataStoreEntry);
    	longPropertiesDataStore.createDocument("Item", generateLongProperties_Item(serverMetadata));
    	longPropertiesDataStore.createDocument("Properties", generateDataStoreProperties(ITEMID_LONGPROPERTIES));

    }

    
    /**
     * Adds three customXml item pairs linked from the main part: the content type schema built for
     * OOXML (read-only server properties included and marked ma:readOnly), the fixed form
     * templates item, and the server property values. Each addCustomXml call takes the lowest free
     * number at that moment, so a package that already holds item1 and item2 receives item3, item4
     * and item5.
     */
    private static void embedSharepointContentTypeDescription(
    			OPCPackage pkg, 
    			PackagePart mainPart,
    			ServerMetadata serverMetadata) 
		throws IOException, HPSFException, OpenXML4JException, XmlException {
		
    	addCustomXml(pkg, mainPart,
					generateDataStoreProperties(ITEMID_CONTENTTYPESCHEMA), 
					generateContentTypeSchema_Item(serverMetadata, TargetFileFormat.OOXML));

    	addCustomXml(pkg, mainPart,
					generateDataStoreProperties(ITEMID_FORMTEMPLATES),
					generateFormTemplates_Item(serverMetadata));
		
    	addCustomXml(pkg, mainPart,
					generateDataStoreProperties(ITEMID_OOXMLPROPERTIES),
					generateOOXMLProperties_Item(serverMetadata));
			
    }

    
    /**
     * Deletes each data store directory under MsoDataStore whose Item document declares the
     * content type, form template, long properties or customXsn namespace, compared ignoring case,
     * and returns quietly when MsoDataStore does not exist. A directory whose Item is missing, is
     * not a document or cannot be parsed is treated as foreign and kept.
     */
    private static void removeExistingSharepointContentTypeDescription(POIFSFileSystem poiFS) {
    	    	
    	DirectoryEntry msoDataStoreEntry = null;
    	try {
    		// Attempt to open the existing MsoDataStore entry;
    		// valid documents can already have it
    		msoDataStoreEntry = (DirectoryEntry)poiFS.getRoot().getEntry("MsoDataStore");
    	} catch (FileNotFoundException fnfe) {
    		return;
    	}
    	
    	Iterator<Entry> itEntries = msoDataStoreEntry.getEntries();
    	// Directories are collected first and deleted afterwards, so the directory being iterated
    	// is not changed during the iteration.
    	ArrayList<DirectoryEntry> directoriesToDelete = new ArrayList<DirectoryEntry>();
    	
    	while (itEntries.hasNext()) {
    		Entry e = itEntries.next();
    		if (e instanceof DirectoryEntry) {
    			DirectoryEntry dir = (DirectoryEntry)e;
    			Entry itemEntry = null;
    			try {
    				itemEntry = dir.getEntry("Item");
    				if (itemEntry instanceof DocumentEntry) {
    					DocumentEntry itemDocument = (DocumentEntry)itemEntry;
    					DocumentInputStream in = new DocumentInputStream(itemDocument);
    					String rootNamespace = null;
    					try {
    						rootNamespace = getRootNamespace(in);
    					} finally {
    						in.close();
    					}
    					if ((rootNamespace != null) && 
    						(rootNamespace.equalsIgnoreCase(ROOTNAMESPACE_CONTENTTYPESCHEMA) ||
    					 	 rootNamespace.equalsIgnoreCase(ROOTNAMESPACE_FORMTEMPLATES) ||
    					 	 rootNamespace.equalsIgnoreCase(ROOTNAMESPACE_LONGPROPERTIES) ||
    					 	 rootNamespace.equalsIgnoreCase(ROOTNAMESPACE_CUSTOMXSN))) {
    						directoriesToDelete.add(dir);
    					}
        			}
    			} catch (Exception ex) {
    			}   			
    		}
    	}
    	
    	for (int i=0; i<directoriesToDelete.size(); i++) {
    		try {
    			DirectoryEntry dir = directoriesToDelete.get(i);
    			// A POIFS directory can only be deleted once empty, so its Item and Properties
    			// documents go first; if either is missing, getEntry throws, the failure is logged
    			// and the loop moves on to the next directory.
    			dir.getEntry("Item").delete();
    			dir.getEntry("Properties").delete();
    			dir.delete();
    		} catch (Exception e) {
    			logger.error(
    					"removeExistingSharepointContentTypeDescription: Error removing extension container from MsoDataStore", e);
    		}
    	}
    }

    
    /**
     * Removes each customXml item part whose root declares the properties, content type, form
     * template or customXsn namespace, compared case-sensitively. Each match first loses the main
     * part's relationships that target it, and removePartRecursive then drops the part together
     * with the parts its own relationships point to, such as the itemProps part added by
     * addCustomXml.
     */
    private static void removeExistingSharepointContentTypeDescription(
    			OPCPackage pkg, 
    			PackagePart mainPart)
    		throws InvalidFormatException, 
    			   IOException, 
    			   ParserConfigurationException, 
    			   SAXException {
    	
    	for (PackagePart part : pkg.getParts()) {
    		String partName = part.getPartName().getName();
    		// The prefix also matches itemPropsN.xml; the application/xml content type test is
    		// what excludes those, since addCustomXml gives them the customXmlProperties type.
    		if (partName.startsWith("/customXml/item") && 
    			partName.endsWith(".xml") && 
    			part.getContentType().equals("application/xml")) {
    			InputStream inPart = part.getInputStream();
    			String rootNamespace;
    			try {
    				rootNamespace = getRootNamespace(inPart);
    			} finally {
    				inPart.close();
    			}
    			if (rootNamespace.equals(ROOTNAMESPACE_OOXMLROPERTIES) ||
    				rootNamespace.equals(ROOTNAMESPACE_CONTENTTYPESCHEMA) || 
    				rootNamespace.equals(ROOTNAMESPACE_FORMTEMPLATES) ||
    				rootNamespace.equals(ROOTNAMESPACE_CUSTOMXSN)) {
    	    		// Found one of our properties files; remove it from the document and 
    				// remove its part and relationship record from the main part
    				PackageRelationshipCollection prc = mainPart.getRelationships();
    				Iterator<PackageRelationship> itPrc = prc.iterator();
    				while (itPrc.hasNext()) {
    					PackageRelationship pr = itPrc.next();
    					URI targetURI = pr.getTargetURI();
    					URI partURI = part.getPartName().getURI();
    					// Every relationship of the main part is checked, so all links to this
    					// part are removed by id, not only the first.
    					if (targetURI.equals(partURI)) {
    						mainPart.removeRelationship(pr.getId());
    					}
    				}
    				pkg.removePartRecursive(part.getPartName());
    			}
    		}
    	}
    }

    
    /**
     * True when a customXml item with the properties namespace exists; any parse or package error
     * is logged and counts as false, so callers never get an exception.
     */
    public static boolean hasServerProperties(OPCPackage pkg) {
 
    	boolean result = false;
 
    	try {
    		Document xmlDocument = findCustomXmlDocumentByRootNamespace(
	 			pkg, 
	 			ROOTNAMESPACE_OOXMLROPERTIES);
    		result = (xmlDocument != null);
    	} catch (ParserConfigurationException e) {
    		logger.error("Error finding customXML document by root namespace.", e);
    		result = false;
    	} catch (SAXException e) {
    		logger.error("Error finding customXML document by root namespace.", e);
    		result = false;
    	} catch (InvalidFormatException e) {
    		logger.error("Error finding customXML document by root namespace.", e);
    		result = false;
    	} catch (IOException e) {
    		logger.error("Error finding customXML document by root namespace.", e);
    		result = false;
    	}
    	
    	return result;
    }
    
    
    /**
     * True when some data store under MsoDataStore has an Item whose root declares the content
     * type namespace, ignoring case. Unlike the OOXML overload, it looks for the schema item
     * rather than a values item, as the OLE2 path writes no values item. Stores that cannot be
     * read or parsed are skipped.
     */
    public static boolean hasServerProperties(POIFSFileSystem poiFS) {

    	DirectoryEntry msoDataStoreEntry = null;
    	try {
    		// Attempt to open the existing MsoDataStore entry;
    		// valid documents can already have it
    		msoDataStoreEntry = (DirectoryEntry)poiFS.getRoot().getEntry("MsoDataStore");
    	} catch (FileNotFoundException fnfe) {
    		return false;
    	}
    	
    	Iterator<Entry> itEntries = msoDataStoreEntry.getEntries();
    	
    	while (itEntries.hasNext()) {
    		Entry e = itEntries.next();
    		if (e instanceof DirectoryEntry) {
    			DirectoryEntry dir = (DirectoryEntry)e;
    			Entry itemEntry = null;
    			try {
    				itemEntry = dir.getEntry("Item");
    				if (itemEntry instanceof DocumentEntry) {
    					DocumentEntry itemDocument = (DocumentEntry)itemEntry;
    					DocumentInputStream in = new DocumentInputStream(itemDocument);
    					String rootNamespace = null;
    					try {
    						rootNamespace = getRootNamespace(in);
    					} finally {
    						in.close();
    					}
    					if ((rootNamespace != null) && 
    						(rootNamespace.equalsIgnoreCase(ROOTNAMESPACE_CONTENTTYPESCHEMA))) {
    						return true;
    					}
        			}
    			} catch (Exception ex) {
    			}   			
    		}
    	}
    	return false;
    }
    
    
    /**
     * Returns the parsed document of the first customXml item part (itemN.xml with type
     * application/xml) whose root namespace equals the given one, or null when none does. Each
     * part stream is closed in finally, including on the early return.
     */
    private static Document findCustomXmlDocumentByRootNamespace(OPCPackage pkg, String rootNamespace) 
	    	throws ParserConfigurationException, 
	    		   SAXException, 
	    		   IOException, 
	    		   InvalidFormatException {
    	
 		// Parts are checked in the order getParts gives them, so when two items match only the
 		// first is returned.
 		for (PackagePart part : pkg.getParts()) {
 			String partName = part.getPartName().getName();
 			if (partName.startsWith("/customXml/item") && 
 			    partName.endsWith(".xml") && 
 			    part.getContentType().equals("application/xml")) {
 				InputStream inPart = part.getInputStream();
 				try {
 					Document xmlDocument = getDocumentFromStream(inPart);
 					String rns = getRootNamespace(xmlDocument);
 					// The comparison is exact and case-sensitive, unlike the OLE2 checks, which
 					// ignore case.
 					if (!rootNamespace.equals(rns)) {
 						continue;
 					} else {
 						// Found it!
 						return xmlDocument;
 					}
 				} finally {
 			    	inPart.close();
 				}
 			}
 		}
		// We failed to find a document by the specified root namespace.
		return null;
    	
    }
    
    
    /**
     * Parses the stream and reads the namespace declared for its root element.
     */
    private static String getRootNamespace(InputStream in) 
    		throws ParserConfigurationException, 
    			   SAXException, 
    			   IOException {
    	
 		Document xmlDocument = getDocumentFromStream(in);
 		return (xmlDocument == null) ? null : getRootNamespace(xmlDocument);
    }

    
    /**
     * Works from the literal root name and its xmlns attributes rather than DOM namespace lookups,
     * since getDocumentFromStream uses a default DocumentBuilderFactory, which is not
     * namespace-aware. For example, a root named ct:contentTypeSchema has prefix ct and yields the
     * value of its xmlns:ct attribute, while a root named FormTemplates yields its plain xmlns
     * attribute. When the expected attribute is absent, getAttribute returns an empty string, so
     * the result matches no known namespace.
     */
    private static String getRootNamespace(Document xmlDocument) {
    	
    	Element rootElement = xmlDocument.getDocumentElement();
 					
		// The namespace is read from the xmlns attributes on the root element
		
		String rootElementName = rootElement.getNodeName();
		String rootElementPrefix = null;
		// Only the text before the first colon counts as the prefix.
		if (rootElementName.indexOf(':') >= 0) {
			rootElementPrefix = rootElementName.substring(0, rootElementName.indexOf(':'));
		}

		// If there is no prefix, the namespace is the default (xmlns)
		// If there is a prefix, then the namespace is the matching xmlns:prefix attribute.

		return ((rootElementPrefix == null) ? 
				rootElement.getAttribute("xmlns") :
					rootElement.getAttribute("xmlns:" + rootElementPrefix));
    }  
    
    
    /**
     * Creates a new builder for each call; malformed input makes parse throw SAXException.
     */
    private static Document getDocumentFromStream(InputStream in) 
	    	throws ParserConfigurationException, 
	    		   SAXException, 
	    		   IOException {
    	
 		DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
 		docBuilder.setEntityResolver(
 			new EntityResolver() {
 				@Override
	 			public InputSource resolveEntity(
	 					String publicId,
	 					String systemId)
					throws 	SAXException, 
								IOException {
	 				// return an empty string reader so that
	 				// external entities and schemas are never fetched.
	 				return new InputSource(
	 								new StringReader(""));
	 			}
 			});
 		return docBuilder.parse(in);
    }
    
    
    /**
     * Builds a 24-character name: 22 characters drawn from 0-9 and A-Z, then "==". Math.random() *
     * 36 truncates to 0 through 35; for example 7 gives '7', and 12 gives 'A' + 2, which is 'C'.
     */
    private static String generateRandomDataStoreName() {
    	StringBuilder result = new StringBuilder();
    	for (int i=0; i<22; i++) {
    		int rand = (int)(Math.random() * 36);
    		if (rand <= 9) {
    			result.append((char)('0' + rand));
    		} else {
    			result.append((char)('A' + (rand-10)));
    		}
    	}
    	result.append("==");
    	return result.toString();
    }

    
    /**
     * Tries up to 100 random names, creating a directory under the first one msoDataStoreEntry
     * does not already hold; the post-increment test lets attempts 0 through 99 run before the
     * IOException is thrown.
     */
    private static DirectoryEntry createNewDataStore(DirectoryEntry msoDataStoreEntry) 
    		throws IOException {
    	int attempts = 0;
    	while (attempts++ < 100) {
    		String potentialName = generateRandomDataStoreName();
    		if (!msoDataStoreEntry.hasEntry(potentialName)) {
    			return msoDataStoreEntry.createDirectory(potentialName);
    		}
    	}
    	throw new IOException("Cannot find free DataStoreName");
    }

  /**
   * Escapes the five XML special characters so text can go into element content or a double-quoted
   * attribute; for example Tom's "A&B" becomes Tom&#39;s &quot;A&amp;B&quot;. Every other
   * character passes through unchanged and is later encoded as UTF-8 by the PrintStream.
   */
  private static String htmlEncode(String s) {
      StringBuffer buf = new StringBuffer();
      for (int i = 0; i < s.length(); i++) {
    	  char c = s.charAt(i);
    	  switch (c) {
    	  	case '<':   buf.append("&lt;"); break;
    	  	case '>':   buf.append("&gt;");  break;
    	  	case '&':   buf.append("&amp;"); break;
    	  	case '"':   buf.append("&quot;"); break;
    	  	case '\'':  buf.append("&#39;"); break; 
    	  	default:    buf.append(c); break;
    	  }
      }
      return buf.toString();
   }
   
  
   /**
    * Stores one customXml item with its properties companion under the lowest free number N:
    * /customXml/itemPropsN.xml with the customXmlProperties content type and /customXml/itemN.xml
    * with type application/xml. The item part gets a customXmlProps relationship to its properties
    * part, and the main part a customXml relationship to the item, which is the link
    * removeExistingSharepointContentTypeDescription removes again. The input streams are copied
    * byte by byte and not closed here.
    */
   private static void addCustomXml(
    			OPCPackage pkg, 
    			PackagePart mainPart, 
    			InputStream inProperties, 
    			InputStream inItem)
    	throws 	IOException, 
    			OpenXML4JException, 
    			XmlException {

		// Find first free custom xml files in customXml directory, over 1000 tests
		int nextFreeItemId = findFreeCustomXmlNbr(pkg);
			 
		String propsName = "itemProps" + nextFreeItemId + ".xml";
		String itemName = "item" + nextFreeItemId + ".xml";
			
		// Write Properties part contents
		PackagePartName pnProps = PackagingURIHelper.createPartName("/customXml/" + propsName);
		PackagePart propsPart = pkg.createPart(pnProps, "application/vnd.openxmlformats-officedocument.customXmlProperties+xml");
		OutputStream partPropsOut = propsPart.getOutputStream();
		int i;
		while ((i = inProperties.read()) > 0) {
			partPropsOut.write(i);
		}
		partPropsOut.close();
			
		// Write Item part contents
		PackagePartName pnItem = PackagingURIHelper.createPartName("/customXml/" + itemName);
		PackagePart itemPart = pkg.createPart(pnItem, "application/xml");
		OutputStream partItemOut = itemPart.getOutputStream();
		while ((i = inItem.read()) > 0) {
			partItemOut.write(i);
		}
		partItemOut.close();
			
		// Add item part relationship to props part
		itemPart.addRelationship(pnProps, TargetMode.INTERNAL, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXmlProps");
			 			
		// Add core part relationship to item part
		mainPart.addRelationship(pnItem, TargetMode.INTERNAL, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml");
	}
   
   
	/**
	 * Returns the lowest N from 1 for which /customXml/itemN.xml is not in the package, for
	 * example 3 when item1 and item2 exist; only item names are checked, not itemProps names. The
	 * search stops at 1000, which is returned as is if 1 to 999 are all taken, and an exception
	 * while building or looking up a name also ends the search at the current number.
	 */
	protected static int findFreeCustomXmlNbr(OPCPackage pkg) {
		int test = 1;
		boolean found = false;
		while (!found && (test < 1000)) {
			try {
				PackagePartName pnTest = PackagingURIHelper.createPartName("/customXml/item" + test + ".xml");
				if (pkg.getPart(pnTest) == null) {
					found = true;
				} else {
					test++;
				}
			} catch (Exception e) {
				found = true;
			}
		}
		
		return test;
	}
   
   
   /**
    * Builds the small document that labels an item: a single empty ds:datastoreItem element whose
    * ds:itemID attribute holds the escaped identifier. Closing the PrintStream flushes it before
    * the bytes are taken.
    */
   private static InputStream generateDataStoreProperties(String itemId) throws IOException {
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(bos, false, "UTF-8");	
		ps.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
		ps.print("<ds:datastoreItem ds:itemID=\"");
		ps.print(htmlEncode(itemId));
		ps.print("\" xmlns:ds=\"http://schemas.openxmlformats.org/officeDocument/2006/customXml\"/>");
		ps.close();
		bos.close();
		
		byte[] data = bos.toByteArray();
		
		// Return as binary stream
		return new ByteArrayInputStream(data);

	}
   
   
   /**
    * Selects the schema variant: OLE leaves read-only server properties out of the content type
    * schema, while OOXML keeps them and marks them ma:readOnly.
    */
   private enum TargetFileFormat {
   	OLE, 
   	OOXML
   }
   
   /**
    * Builds the content type schema item: a ct:contentTypeSchema root carrying the escaped content
    * type name and id, holding three xsd:schema elements. The first lists a reference to each
    * qualifying server property under properties and documentManagement; the second defines each
    * of those same properties with its type, restrictions and display name; the third is a fixed
    * copy of the core properties schema. Both loops use the same filter, so every reference has a
    * matching definition.
    */
   private static InputStream generateContentTypeSchema_Item(
				ServerMetadata serverMetadata, 
				TargetFileFormat targetFileFormat)
			throws IOException {
   	
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(bos, false, "UTF-8");
		
		ps.println(
				"<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
				"<ct:contentTypeSchema ct:_=\"\" ma:_=\"\" ma:contentTypeName=\"" + 
		    		htmlEncode(serverMetadata.getContentTypeName()) + 
		    		"\" ma:contentTypeID=\"" + 
		    		htmlEncode(serverMetadata.getContentTypeId()) + 
		    		"\" ma:contentTypeVersion=\"1\" ma:contentTypeDescription=\"\" ma:contentTypeScope=\"\" ma:versionID=\"84a7f6b9a9324c93f7c429fe637c4145\" xmlns:ct=\"http://schemas.microsoft.com/office/2006/metadata/contentType\" xmlns:ma=\"http://schemas.microsoft.com/office/2006/metadata/properties/metaAttributes\">");
		ps.println("<xsd:schema targetNamespace=\"http://schemas.microsoft.com/office/2006/metadata/properties\" ma:root=\"true\" ma:fieldsID=\"d82bb511108d8e269345fc9bd5c1ab5b\" ns2:_=\"\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:p=\"http://schemas.microsoft.com/office/2006/metadata/properties\" xmlns:ns2=\"" + TARGET_NAMESPACE + "\">");
		ps.println("<xsd:import namespace=\"" + TARGET_NAMESPACE + "\"/>");
		ps.println("<xsd:element name=\"properties\">");
		ps.println("<xsd:complexType>");
		ps.println("<xsd:sequence>");
		ps.println("<xsd:element name=\"documentManagement\">");
		ps.println("<xsd:complexType>");
		ps.println("<xsd:all>");
		
		// Produce properties definitions
		for (DocumentProperty docProp : serverMetadata.getProperties()) {
			// Only server properties appear, and the second clause keeps read-only ones only for
			// OOXML; a non-mandatory property gets minOccurs="0".
			if ((docProp.getOrigin() == DocumentPropertyOrigin.SERVER) &&
				((targetFileFormat == TargetFileFormat.OOXML) || !docProp.isReadOnly())) {
				ps.println("<xsd:element ref=\"" +
						"ns2:" + docProp.getName() + "\"" + 
							(docProp.isMandatory() ? "" : " minOccurs=\"0\"") +
							"/>");
			}
		}
		
		ps.println("</xsd:all>");
		ps.println("</xsd:complexType>");
		ps.println("</xsd:element>");	
		ps.println("</xsd:sequence>");
		ps.println("</xsd:complexType>");
		ps.println("</xsd:element>");
		ps.println("</xsd:schema>");
		
		// Definitions live in TARGET_NAMESPACE, which matches the ns2 prefix used by the
		// references in the first schema.
		ps.println("<xsd:schema targetNamespace=\"" + TARGET_NAMESPACE + "\" elementFormDefault=\"qualified\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:dms=\"http://schemas.microsoft.com/office/2006/documentManagement/types\">");
		ps.println("<xsd:import namespace=\"http://schemas.microsoft.com/office/2006/documentManagement/types\"/>");

		// Starting value for the ma:index attributes of the server properties
		
		int uniqueIndexCnt = 8;
		
		// Each emitted definition takes the next ma:index from 8 upward, in property order; for
		// example three qualifying properties get 8, 9 and 10, and properties that fail the filter
		// use no index.
		for (DocumentProperty docProp : serverMetadata.getProperties()) {
			if ((docProp.getOrigin() == DocumentPropertyOrigin.SERVER) &&
				((targetFileFormat == TargetFileFormat.OOXML) || !docProp.isReadOnly())) {
				String name = docProp.getName();
				String encodedOfficeDisplayName = htmlEncode(docProp.getDisplayName());
				boolean readOnly = docProp.isReadOnly();
				// Every case writes the name, an optional ma:readOnly, ma:index, nillable when not
				// mandatory, the escaped display name and ma:internalName, then a restriction on
				// the matching dms base type; the cases differ only in their extra attributes and
				// facets.
				switch (docProp.getDataType()) {
				case TEXT:
					ps.println("<xsd:element name=\"" + name + "\" " +
							(readOnly ? "ma:readOnly=\"true\" " : "") +
							"ma:index=\"" + Integer.toString(uniqueIndexCnt++) + "\" " +
							(docProp.isMandatory() ? "" : "nillable=\"true\" ") +
							"ma:displayName=\"" + encodedOfficeDisplayName + "\" " +
							"ma:internalName=\"" + name + "\">");
					ps.println("<xsd:simpleType>");
					// Multiline text uses dms:Note and single-line text dms:Text; each length
					// facet is written only when its bound is set.
					ps.println("<xsd:restriction base=\"" + (docProp.isMultilineText() ? "dms:Note" : "dms:Text") + "\">");
					if (docProp.getMinTextLength() != null) {
						ps.print("<xsd:minLength value=\"");
						ps.print(docProp.getMinTextLength().intValue());
						ps.println("\"/>");
					}
					if (docProp.getMaxTextLength() != null) {
						ps.print("<xsd:maxLength value=\"");
						ps.print(docProp.getMaxTextLength().intValue());
						ps.println("\"/>");
					}					
					ps.println("</xsd:restriction>");
					ps.println("</xsd:simpleType>");
					ps.println("</xsd:element>");					
					break;
					
				case CHOICE:
					ps.println("<xsd:element name=\"" + name + "\" " +
							(readOnly ? "ma:readOnly=\"true\" " : "") +
							"ma:index=\"" + Integer.toString(uniqueIndexCnt++) + "\" " +
							(docProp.isMandatory() ? "" : "nillable=\"true\" ") +
							"ma:displayName=\"" + encodedOfficeDisplayName + "\" " +
							"ma:format=\"Dropdown\" " + 
							"ma:internalName=\"" + name + "\">");
							ps.println("<xsd:simpleType>");
							// Choices become escaped enumeration values; a null choice list gives
							// a restriction with no values.
							ps.println("<xsd:restriction base=\"dms:Choice\">");
							if (docProp.getChoices() != null) {
								for (String choice : docProp.getChoices()) {
									ps.print("<xsd:enumeration value=\"");
									ps.print(htmlEncode(choice));
									ps.println("\"/>");
								}
							}					
							ps.println("</xsd:restriction>");
							ps.println("</xsd:simpleType>");
							ps.println("</xsd:element>");
					break;
				
				case NUMBER:
					// A negative decimals count is written as 0, so -1 becomes ma:decimals="0";
					// the min and max facets use the property's own formatting and each is written
					// only when set.
					ps.println("<xsd:element name=\"" + name + "\" " + 
							(readOnly ? "ma:readOnly=\"true\" " : "") +
							"ma:index=\"" + Integer.toString(uniqueIndexCnt++) + "\" " +
							(docProp.isMandatory() ? "" : "nillable=\"true\" ") +
							"ma:displayName=\"" + encodedOfficeDisplayName + "\" " +
							"ma:decimals=\"" + Integer.toString(Math.max(0, docProp.getDecimals())) + "\" " +
							"ma:internalName=\"" + name + "\">");
					ps.println("<xsd:simpleType>");
					ps.println("<xsd:restriction base=\"dms:Number\">");
					if (docProp.getMinValue() != null) {
						ps.print("<xsd:minInclusive value=\"");
						ps.print(docProp.getFormattedMinValueString());
						ps.println("\"/>");
					}
					if (docProp.getMaxValue() != null) {
						ps.print("<xsd:maxInclusive value=\"");
						ps.print(docProp.getFormattedMaxValueString());
						ps.println("\"/>");
					}					
					ps.println("</xsd:restriction>");
					ps.println("</xsd:simpleType>");
					ps.println("</xsd:element>");					
					break;
					
				case DATETIME:
					
					// The ma:format value comes from the property's date format, so a DATETIME
					// server property must have one.
					ps.println("<xsd:element name=\"" + name + "\" " +
							(readOnly ? "ma:readOnly=\"true\" " : "") +
							"ma:index=\"" + Integer.toString(uniqueIndexCnt++) + "\" " +
							(docProp.isMandatory() ? "" : "nillable=\"true\" ") +
							"ma:displayName=\"" + encodedOfficeDisplayName + "\" " +
							"ma:format=\"" + docProp.getDateFormat().getFormatIdentifier()  + "\" " + 
							"ma:internalName=\"" + name + "\">");
					ps.println("<xsd:simpleType>");
					ps.println("<xsd:restriction base=\"dms:DateTime\">");
					ps.println("</xsd:restriction>");
					ps.println("</xsd:simpleType>");
					ps.println("</xsd:element>");					
					break;
					
				case BOOLEAN:
					// Boolean fields are declared with ma:default="0".
					ps.println("<xsd:element name=\"" + name + "\" " +
							(readOnly ? "ma:readOnly=\"true\" " : "") +
							"ma:index=\"" + Integer.toString(uniqueIndexCnt++) + "\" " +
							(docProp.isMandatory() ? "" : "nillable=\"true\" ") +
							"ma:displayName=\"" + encodedOfficeDisplayName + "\" " +
							"ma:default=\"0\" " + 
							"ma:internalName=\"" + name + "\">");
					ps.println("<xsd:simpleType>");
					ps.println("<xsd:restriction base=\"dms:Boolean\">");
					ps.println("</xsd:restriction>");
					ps.println("</xsd:simpleType>");
					ps.println("</xsd:element>");					
					break;
					
				}
			}
		}
		
		ps.println("</xsd:schema>");
		// The third schema is the same for every call and does not depend on serverMetadata.
		ps.println("<xsd:schema targetNamespace=\"http://schemas.openxmlformats.org/package/2006/metadata/core-properties\" elementFormDefault=\"qualified\" attributeFormDefault=\"unqualified\" blockDefault=\"#all\" xmlns=\"http://schemas.openxmlformats.org/package/2006/metadata/core-properties\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:dcterms=\"http://purl.org/dc/terms/\" xmlns:odoc=\"http://schemas.microsoft.com/office/internal/2005/internalDocumentation\">");
		ps.println("<xsd:import namespace=\"http://purl.org/dc/elements/1.1/\" schemaLocation=\"http://dublincore.org/schemas/xmls/qdc/2003/04/02/dc.xsd\"/>");
		ps.println("<xsd:import namespace=\"http://purl.org/dc/terms/\" schemaLocation=\"http://dublincore.org/schemas/xmls/qdc/2003/04/02/dcterms.xsd\"/>");
		ps.println("<xsd:element name=\"coreProperties\" type=\"CT_coreProperties\"/>");
		ps.println("<xsd:complexType name=\"CT_coreProperties\">");
		ps.println("<xsd:all>");
		ps.println("<xsd:element ref=\"dc:creator\" minOccurs=\"0\" maxOccurs=\"1\"/>");
		ps.println("<xsd:element ref=\"dcterms:created\" minOccurs=\"0\" maxOccurs=\"1\"/>");
		ps.println("<xsd:element ref=\"dc:identifier\" minOccurs=\"0\" maxOccurs=\"1\"/>");
		ps.println("<xsd:element name=\"contentType\" minOccurs=\"0\" maxOccurs=\"1\" type=\"xsd:string\" ma:index=\"0\" ma:displayName=\"Content-Type\" ma:readOnly=\"true\"/>");
		ps.println("<xsd:element ref=\"dc:title\" minOccurs=\"0\" maxOccurs=\"1\" ma:index=\"4\" ma:displayName=\"Title\"/>");
		ps.println("<xsd:element ref=\"dc:subject\" minOccurs=\"0\" maxOccurs=\"1\"/>");
		ps.println("<xsd:element ref=\"dc:description\" minOccurs=\"0\" maxOccurs=\"1\"/>");
		ps.println("<xsd:element name=\"keywords\" minOccurs=\"0\" maxOccurs=\"1\" type=\"xsd:string\"/>");
		ps.println("<xsd:element ref=\"dc:language\" minOccurs=\"0\" maxOccurs=\"1\"/>");
		ps.println("<xsd:element name=\"category\" minOccurs=\"0\" maxOccurs=\"1\" type=\"xsd:string\"/>");
		ps.println("<xsd:element name=\"version\" minOccurs=\"0\" maxOccurs=\"1\" type=\"xsd:string\"/>");
		ps.println("<xsd:element name=\"revision\" minOccurs=\"0\" maxOccurs=\"1\" type=\"xsd:string\">");
		ps.println("<xsd:annotation>");
		ps.println("<xsd:documentation></xsd:documentation>");
		ps.println("</xsd:annotation>");
		ps.println("</xsd:element>");
		ps.println("<xsd:element name=\"lastModifiedBy\" minOccurs=\"0\" maxOccurs=\"1\" type=\"xsd:string\"/>");
		ps.println("<xsd:element ref=\"dcterms:modified\" minOccurs=\"0\" maxOccurs=\"1\"/>");
		ps.println("<xsd:element name=\"lastPrinted\" minOccurs=\"0\" maxOccurs=\"1\" type=\"xsd:dateTime\"/>");
		ps.println("<xsd:element name=\"contentStatus\" minOccurs=\"0\" maxOccurs=\"1\" type=\"xsd:string\"/>");
		ps.println("</xsd:all>");
		ps.println("</xsd:complexType>");
		ps.println("</xsd:schema>");
		
		// Printed without a line break, so the item ends right after the closing tag.
		ps.print("</ct:contentTypeSchema>");
		
		ps.close();
		bos.close();

		byte[] data = bos.toByteArray();

		// Return as input stream
		return new ByteArrayInputStream(data);
		
	}
   
   
   /**
    * Returns a fixed form templates item that names DocumentLibraryForm for display, edit and new;
    * serverMetadata is not used. The text starts with an mso-contentType processing instruction
    * and has no XML declaration.
    */
   private static InputStream generateFormTemplates_Item(ServerMetadata serverMetadata) throws IOException {
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(bos, false, "UTF-8");
		ps.println("<?mso-contentType?><FormTemplates xmlns=\"http://schemas.microsoft.com/sharepoint/v3/contenttype/forms\"><Display>DocumentLibraryForm</Display><Edit>DocumentLibraryForm</Edit><New>DocumentLibraryForm</New></FormTemplates>");
		ps.close();
		bos.close();

		byte[] data = bos.toByteArray();

		// Return as binary stream
		return new ByteArrayInputStream(data);
		
	}
   
   
   /**
    * Returns an empty LongProperties element; serverMetadata is not used, and this item is written
    * only for OLE2.
    */
   private static InputStream generateLongProperties_Item(ServerMetadata serverMetadata) throws IOException {
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(bos, false, "UTF-8");
		ps.println("<?xml version=\"1.0\" encoding=\"utf-8\"?><LongProperties xmlns=\"http://schemas.microsoft.com/office/2006/metadata/longProperties\"/>");
		ps.close();
		bos.close();

		byte[] data = bos.toByteArray();

		// Return as input stream
		return new ByteArrayInputStream(data);
		
	}
   
   
   /**
    * Builds the property values item: a p:properties root with a documentManagement element
    * holding one element per server property, read-only ones included, each declared in
    * TARGET_NAMESPACE. A null value, or one whose formatted XML text is empty, becomes an empty
    * element marked xsi:nil="true" unless mandatory; otherwise the escaped text is the content, so
    * a value A&B is written as A&amp;B inside the element. extractServerProperties(OPCPackage)
    * reads these elements back.
    */
   private static InputStream generateOOXMLProperties_Item(ServerMetadata serverMetadata) throws IOException {
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(bos, false, "UTF-8");
		ps.print("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		ps.print("<p:properties" + 
			" xmlns:p=\"http://schemas.microsoft.com/office/2006/metadata/properties\" " +
			"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
			"xmlns:pc=\"http://schemas.microsoft.com/office/infopath/2007/PartnerControls\">");
		ps.print("<documentManagement>");
		for (DocumentProperty docProp : serverMetadata.getProperties()) {
			if (docProp.getOrigin() == DocumentPropertyOrigin.SERVER) {
		   		if (docProp.getValue() == null) {
		   			ps.print("<" + docProp.getName() + 
		   				"  xmlns=\"" + TARGET_NAMESPACE + "\"" + 
		   				(docProp.isMandatory() ? "" : " xsi:nil=\"true\"") + 
		   				"/>");
		   		} else {
		   			String propertyText = htmlEncode(docProp.getFormattedValueString(PropertyFormat.XML));
		   			// An empty string is written the same way as null, so after a round trip such
		   			// a property has no entry in the extracted map.
		   			if (propertyText.length() == 0) {
		   				ps.print("<" + docProp.getName() + 
                    	"  xmlns=\"" + TARGET_NAMESPACE + "\"" + 
                    	(docProp.isMandatory() ? "" : " xsi:nil=\"true\"") +
                    	"/>");
		   			} else {
			   			ps.print("<" + docProp.getName() +
			   				"  xmlns=\"" + TARGET_NAMESPACE + "\">");
		    			ps.print(propertyText);
		       			ps.print("</" + docProp.getName() + ">");
		   			}
		   		}
			}
		}
		ps.print("</documentManagement>");
		ps.print("</p:properties>");
		ps.close();
		bos.close();

		byte[] data = bos.toByteArray();

		// Return as input stream
		return new ByteArrayInputStream(data);
		
	}
	
}
