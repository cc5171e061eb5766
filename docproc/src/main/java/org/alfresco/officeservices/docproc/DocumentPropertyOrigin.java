/*
 * Two-valued tag stored on each DocumentProperty and returned unchanged by getOrigin.
 */
package org.alfresco.officeservices.docproc;

/**
 * A document property's origin.
 */
public enum DocumentPropertyOrigin {
    SERVER, CUSTOM
}
