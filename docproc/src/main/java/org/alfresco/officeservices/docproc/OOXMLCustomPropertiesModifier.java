/*
 * Edits the custom properties of an OOXML document by working on the CTProperties XML bean behind
 * the given POI CustomProperties. Properties are matched by exact, case-sensitive name, and
 * contains, nextPid and setProperty each scan the same array linearly. setProperty replaces a
 * property by removing the first match and then, if the value is not null, appending a new text
 * (lpwstr) entry. The new entry gets the fixed FORMAT_ID and a pid one above the current highest.
 * Every change goes straight into the bean the CustomProperties object holds.
 */
package org.alfresco.officeservices.docproc;

import org.apache.poi.POIXMLProperties;
import org.openxmlformats.schemas.officeDocument.x2006.customProperties.CTProperties;
import org.openxmlformats.schemas.officeDocument.x2006.customProperties.CTProperty;

/**
 * Creates and alters custom document properties by working directly on the properties underlying POI's
 * CustomProperties.
 */
public class OOXMLCustomPropertiesModifier {

    /**
     * Written as the fmtid of every property this class adds.
     */
    public static final String FORMAT_ID = "{D5CDD505-2E9C-101B-9397-08002B2CF9AE}";

    protected POIXMLProperties.CustomProperties custProp;
    protected CTProperties underlyingProperties;

    public OOXMLCustomPropertiesModifier(POIXMLProperties.CustomProperties cp) {
        custProp = cp;

        // use the underlying CP for all further modifications
        underlyingProperties = custProp.getUnderlyingProperties();
    }

    /**
     * Checks if this document property set contains a property with the specified name.
     * 
     * @param name
     *            the property name to search for
     * @return true if the property set contains a property with the specified name, else false
     */
    public boolean contains(String name) {
        for (int i = 0; i < underlyingProperties.sizeOfPropertyArray(); i++) {
            if (underlyingProperties.getPropertyArray(i).getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the next available Property Id (pid)
     * 
     * @return the next available property id
     */
    protected int nextPid() {
        // Starting at 1 makes the first pid in an empty set 2. For pids 2, 5 and 3, the result is
        // 6; gaps left by removals are never reused.
        int propid = 1;
        for (int i = 0; i < underlyingProperties.sizeOfPropertyArray(); i++) {
            if (underlyingProperties.getPropertyArray(i).getPid() > propid) {
                propid = underlyingProperties.getPropertyArray(i).getPid();
            }
        }

        return propid + 1;
    }

    /**
     * Updates or adds the specified property.
     * 
     * @param propertyName
     *            the property name
     * @param value
     *            the value to be set, If the value is null, the property is removed.
     */
    public void setProperty(String propertyName, String value) {
        // Only the first property with this name is found; any later duplicates stay in place.
        int propertyPosition = -1;
        for (int i = 0; i < underlyingProperties.sizeOfPropertyArray(); i++) {
            if (underlyingProperties.getPropertyArray(i).getName().equals(propertyName)) {
                propertyPosition = i;
                break;
            }
        }

        // first, remove the property with the same name
        if (propertyPosition >= 0) {
            // Removing before adding moves an updated property to the end of the array.
            underlyingProperties.removeProperty(propertyPosition);
        }

        // if the value is not null, add the property to the document
        if (value != null) {
            // Computed after the removal, so replacing the property with the highest pid gives the
            // same number back: with pids 2 and 3, replacing pid 3 yields 3 again.
            int pid = nextPid();

            CTProperty p = underlyingProperties.addNewProperty();
            p.setPid(pid);
            p.setFmtid(FORMAT_ID);
            p.setName(propertyName);
            // Always stored as an lpwstr string, whatever type the value represents.
            p.setLpwstr(value);
        }
    }
}
