/*
 * Output style for formatted values: OLE pads numbers and writes booleans as 1 or 0, XML does
 * neither.
 */
package org.alfresco.officeservices.docproc;

/**
 * Defines the available property formats.
 */
public enum PropertyFormat {
    XML, OLE
}
