/*
 * Picks the class of a property's value and how getFormattedValueString renders it.
 */
package org.alfresco.officeservices.docproc;

/**
 * The document property's "storage" data type.
 */
public enum DocumentPropertyDataType {
    TEXT,
    CHOICE,
    NUMBER,
    DATETIME,
    BOOLEAN;
}
