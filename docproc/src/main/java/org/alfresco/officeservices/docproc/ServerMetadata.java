/*
 * Holds one record: a content type name and id, a document title, and the DocumentProperty
 * collection that describes the document. The constructor sets all four values and getters return
 * them; no setters exist. The fields are protected, so subclasses can read or replace them
 * directly.
 */
package org.alfresco.officeservices.docproc;

/**
 * A server metadata record.
 */
public class ServerMetadata {
    protected String contentTypeName;
    protected String contentTypeId;
    /**
     * Stored by reference, so later changes to the caller's collection also show through
     * getProperties.
     */
    protected Iterable<DocumentProperty> properties;
    protected String title;

    /**
     * Creates a server metadata record.
     * 
     * @param contentTypeName
     *            content type name
     * @param contentTypeId
     *            content type id
     * @param properties
     *            custom document properties
     * @param title
     *            the document's title
     */
    public ServerMetadata(String contentTypeName, String contentTypeId, Iterable<DocumentProperty> properties, String title) {
        this.contentTypeName = contentTypeName;
        this.contentTypeId = contentTypeId;
        this.properties = properties;
        this.title = title;
    }

    public String getContentTypeName() {
        return contentTypeName;
    }

    public String getContentTypeId() {
        return contentTypeId;
    }

    public Iterable<DocumentProperty> getProperties() {
        return properties;
    }

    public String getTitle() {
        return title;
    }
}
