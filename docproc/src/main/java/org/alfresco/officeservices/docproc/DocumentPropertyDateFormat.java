/*
 * Subtype of DATETIME properties. Each constant carries a fixed identifier string, which
 * getFormatIdentifier returns unchanged.
 */
package org.alfresco.officeservices.docproc;

/**
 * A document property's subtype for "datetime" properties.
 */
public enum DocumentPropertyDateFormat {
    DATE_TIME("DateTime"),
    DATE_ONLY("DateOnly"),
    ;

    private String formatIdentifier;

    private DocumentPropertyDateFormat(String formatIdentifier) {
        this.formatIdentifier = formatIdentifier;
    }

    public String getFormatIdentifier() {
        return formatIdentifier;
    }
}
