/*
 * Describes one document property: its names, type, origin, mandatory and read-only flags, value,
 * and the limits that fit its type. Instances come only from the five static factories, which fill
 * the fields for one type and pass null, -1 or false for the rest. No setters exist, so every
 * field keeps its constructor value. getFormattedValueString turns the value into a string for XML
 * or OLE output. Numbers, including the min and max bounds, all go through formatNumberValue, so
 * the decimals setting also rounds the bounds.
 */
package org.alfresco.officeservices.docproc;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An Alfresco document property. This encapsulates a number of property data types, information about whether or not is is
 * mandatory, and some additional type-specific information.
 * 
 * @see DocumentPropertyDataType
 * @see DocumentPropertyDateFormat
 */
public class DocumentProperty {

    private String name;
    private String displayName;
    private String description;
    private DocumentPropertyDataType dataType;
    private DocumentPropertyOrigin origin;
    private boolean mandatory;
    private boolean readOnly;
    /**
     * Its runtime class follows dataType: String for TEXT and CHOICE, Number, Date or Boolean.
     * Each factory's value parameter enforces this, which keeps the casts in
     * getFormattedValueString valid.
     */
    private Object value;

    /**
     * Set only by the text factory and null for every other type; nothing in this class checks the
     * value's length against them.
     */
    private Integer minTextLength;
    private Integer maxTextLength;
    /**
     * Set only by the number factory; when present they are formatted as XML using the same
     * decimals limit as the value.
     */
    private Number minValue;
    private Number maxValue;
    /**
     * Maximum number of fraction digits used by formatNumberValue. Every factory except the number
     * one sets it to -1.
     */
    private int decimals;
    /**
     * Set only for CHOICE properties and stored as the given Iterable reference, not copied.
     */
    private Iterable<String> choices;
    /**
     * Set only for DATETIME properties; getFormattedValueString formats DATE_TIME and DATE_ONLY
     * values the same way.
     */
    private DocumentPropertyDateFormat dateFormat;
    private boolean multilineText;

    /**
     * Private, so every instance goes through a factory, which decides which type-specific slots
     * carry real values.
     */
    private DocumentProperty(String name,
            String displayName,
            String description,
            DocumentPropertyDataType type,
            DocumentPropertyOrigin origin,
            boolean isMandatory,
            boolean isReadOnly,
            Object value,
            Integer minTextLength,
            Integer maxTextLength,
            Number minValue,
            Number maxValue,
            Iterable<String> choices,
            int decimals,
            DocumentPropertyDateFormat dateFormat,
            boolean multiLine) {

        this.name = name;
        this.displayName = displayName;
        this.description = description;

        this.dataType = type;
        this.origin = origin;
        this.mandatory = isMandatory;
        this.readOnly = isReadOnly;
        this.value = value;

        this.minTextLength = minTextLength;
        this.maxTextLength = maxTextLength;

        this.minValue = minValue;
        this.maxValue = maxValue;
        this.choices = choices;
        this.decimals = decimals;

        this.dateFormat = dateFormat;

        this.multilineText = multiLine;
    }

    /**
     * Creates a new text property.
     * 
     * @param name
     *            the property's name
     * @param displayName
     *            the property's display name
     * @param description
     *            the property's description
     * @param origin
     *            the property's origin
     * @param isMandatory
     *            if true, the property is mandatory
     * @param isReadOnly
     *            if true, the property is read only
     * @param value
     *            the property's (initial) value
     * @param minLength
     *            the property's minimum length
     * @param maxLength
     *            the property's maximum length
     * @param isMultiLine
     *            if true, the property is marked as multiline text
     * @return a new text property
     */
    public static DocumentProperty createTextDocumentProperty(String name, String displayName, String description, DocumentPropertyOrigin origin, boolean isMandatory,
            boolean isReadOnly, String value, Integer minLength, Integer maxLength, boolean isMultiLine) {
        // Text properties get the length bounds and the multiline flag; numeric bounds and choices
        // are null and decimals is -1.
        return new DocumentProperty(name, displayName, description, DocumentPropertyDataType.TEXT, origin, isMandatory, isReadOnly, value, minLength, maxLength,
                null, null, null, -1, null, isMultiLine);
    }

    /**
     * Creates a new choice property.
     * 
     * @param name
     *            the property's name
     * @param displayName
     *            the property's display name
     * @param description
     *            the property's description
     * @param origin
     *            the property's origin
     * @param isMandatory
     *            if true, the property is mandatory
     * @param isReadOnly
     *            if true, the property is read only
     * @param value
     *            the property's (initial) value
     * @param choices
     *            the list of available choices.
     * @return a new choice property
     */
    public static DocumentProperty createChoiceDocumentProperty(String name, String displayName, String description, DocumentPropertyOrigin origin, boolean isMandatory,
            boolean isReadOnly, String value, Iterable<String> choices) {
        // The value is stored as given, with no check that it appears among the choices.
        return new DocumentProperty(name, displayName, description, DocumentPropertyDataType.CHOICE, origin, isMandatory, isReadOnly, value, null, null,
                null, null, choices, -1, null, false);
    }

    /**
     * Creates a new number property.
     * 
     * @param name
     *            the property's name
     * @param displayName
     *            the property's display name
     * @param description
     *            the property's description
     * @param origin
     *            the property's origin
     * @param isMandatory
     *            if true, the property is mandatory
     * @param isReadOnly
     *            if true, the property is read only
     * @param value
     *            the property's (initial) value
     * @param decimals
     *            the number of decimal digits
     * @param minval
     *            the property's minimum value
     * @param maxval
     *            the property's maximum value
     * @return a new number property
     */
    public static DocumentProperty createNumberDocumentProperty(String name, String displayName, String description, DocumentPropertyOrigin origin, boolean isMandatory,
            boolean isReadOnly, Number value, int decimals, Number minval, Number maxval) {
        // Only this factory passes a real decimals count, which later caps the fraction digits of
        // the value and both bounds.
        return new DocumentProperty(name, displayName, description, DocumentPropertyDataType.NUMBER, origin, isMandatory, isReadOnly, value, null, null,
                minval, maxval, null, decimals, null, false);
    }

    /**
     * Creates a new datetime property.
     * 
     * @param name
     *            the property's name
     * @param displayName
     *            the property's display name
     * @param description
     *            the property's description
     * @param origin
     *            the property's origin
     * @param isMandatory
     *            if true, the property is mandatory
     * @param isReadOnly
     *            if true, the property is read only.
     * @param value
     *            the property's (initial) value
     * @param dateFormat
     *            the property's date format
     * @return a new datetime property
     */
    public static DocumentProperty createDateTimeDocumentProperty(String name, String displayName, String description, DocumentPropertyOrigin origin, boolean isMandatory,
            boolean isReadOnly, Date value, DocumentPropertyDateFormat dateFormat) {
        // The dateFormat subtype is kept only as metadata; the value itself is a Date, formatted
        // in UTC.
        return new DocumentProperty(name, displayName, description, DocumentPropertyDataType.DATETIME, origin, isMandatory, isReadOnly, value, null,
                null, null, null, null, -1, dateFormat, false);
    }

    /**
     * Creates a new boolean property.
     * 
     * @param name
     *            the property's name
     * @param displayName
     *            the property's display name
     * @param description
     *            the property's description
     * @param origin
     *            the property's origin
     * @param isMandatory
     *            if true, the property is mandatory
     * @param isReadOnly
     *            if true, the property is read only.
     * @param value
     *            the property's (initial) value
     * @return a new boolean property
     */
    public static DocumentProperty createBooleanDocumentProperty(String name, String displayName, String description, DocumentPropertyOrigin origin, boolean isMandatory,
            boolean isReadOnly, Boolean value) {
        // A Boolean value, not a primitive, so null is allowed and later renders as an empty
        // string.
        return new DocumentProperty(name, displayName, description, DocumentPropertyDataType.BOOLEAN, origin, isMandatory, isReadOnly, value, null, null,
                null, null, null, -1, null, false);
    }

    // property getters

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public DocumentPropertyDataType getDataType() {
        return dataType;
    }

    public DocumentPropertyOrigin getOrigin() {
        return origin;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Callers must cast according to getDataType, or use getFormattedValueString instead.
     */
    public Object getValue() {
        return value;
    }

    public Integer getMinTextLength() {
        return minTextLength;
    }

    public Integer getMaxTextLength() {
        return maxTextLength;
    }

    public Number getMinValue() {
        return minValue;
    }

    public Number getMaxValue() {
        return maxValue;
    }

    /**
     * Returns -1 for every type except NUMBER.
     */
    public int getDecimals() {
        return decimals;
    }

    public Iterable<String> getChoices() {
        return choices;
    }

    public DocumentPropertyDateFormat getDateFormat() {
        return dateFormat;
    }

    public boolean isMultilineText() {
        return multilineText;
    }

    /**
     * Creates a string representation of the given number which conforms to the specified format.
     * 
     * @param nbr
     *            a number value
     * @param format
     *            either XML or OLE
     * @return a string representation of the given value
     */
    protected String formatNumberValue(Number nbr, PropertyFormat format) {
        // A StringBuffer is needed because DecimalFormat.format(Object, StringBuffer,
        // FieldPosition) appends into the buffer it is given.
        StringBuffer result = new StringBuffer();
        // English symbols make the decimal separator always '.', whatever the default locale is.
        // The OLE padding below relies on this when it searches for '.'.
        DecimalFormat decimalFormat = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.ENGLISH));
        // Without grouping, 12345 prints as "12345" and not "12,345".
        decimalFormat.setGroupingUsed(false);
        // At least one integer digit, so 0.5 prints as "0.5" and not ".5".
        decimalFormat.setMinimumIntegerDigits(1);
        decimalFormat.setMinimumFractionDigits(0);
        // Rounding follows DecimalFormat's default half-even mode. With decimals 2, 3.14159 gives
        // "3.14". With decimals 0, 2.5 gives "2".
        decimalFormat.setMaximumFractionDigits(decimals);
        // The FieldPosition only receives alignment offsets, which are never read; the text lands
        // in result.
        decimalFormat.format(nbr, result, new FieldPosition(1));

        // OLE values are padded to a length of at least 16 characters
        if (format == PropertyFormat.OLE && result.length() < 16) {
            // add a trailing . for integer values
            if (result.indexOf(".") < 0) {
                // Adding '.' first makes the zeros below fractional digits. For 42, the result
                // passes through "42." and ends as "42.0000000000000".
                result.append('.');
            }
            // pad the string with trailing 0s
            while (result.length() < 16) {
                // Padding stops at exactly 16 characters. "-3" becomes "-3.00000000000000", and
                // strings already 16 or more characters long stay unchanged.
                result.append('0');
            }
        }

        return result.toString();
    }

    /**
     * Creates a string representation of the (current) property value which conforms to the specified format.
     * 
     * @param format
     *            either XML or OLE
     * @return a string representation of the current property value
     */
    public String getFormattedValueString(PropertyFormat format) {

        // null values are always mapped to ""
        if (this.value == null) {
            // A null value gives "" for every type, so a null TEXT value cannot be told apart from
            // an empty one.
            return "";
        }

        switch (this.dataType) {
            case TEXT:
                // The text factory only takes a String, so this cast holds.
                return (String) this.value;
            case CHOICE:
                return (String) this.value;
            case NUMBER:
                // Number output depends on format: OLE pads it to 16 characters, XML does not.
                return formatNumberValue((Number) this.value, format);
            case DATETIME:
                // A new SimpleDateFormat is built on every call because instances of that class
                // are not thread-safe. The 'Z' in the pattern is a literal.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                // Setting UTC makes the literal 'Z' accurate: a Date at epoch 0 prints as
                // "1970-01-01T00:00:00Z". Milliseconds are dropped.
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                return df.format((Date) this.value);
            case BOOLEAN:
                // OLE gets "1" or "0", XML gets "true" or "false".
                return format == PropertyFormat.OLE ? ((Boolean) this.value ? "1" : "0") : ((Boolean) this.value ? "true" : "false");
            default:
                // Reached only if DocumentPropertyDataType gains a constant that is not handled
                // here; the five current ones all return above.
                throw new IllegalArgumentException("Unknown data type.");
        }
    }

    /**
     * Creates a string representation of the minimum property value which conforms to the XML format.
     * If no minimum value was specified, an empty string is returned.
     * 
     * @return a string representation of the minimum property value
     */
    public String getFormattedMinValueString() {
        // Null for every type except NUMBER, so non-number properties always return "" here.
        if (this.minValue == null) {
            return "";
        }

        // Bounds always use XML, so they are never padded, but they are still rounded to decimals:
        // with decimals 0, a minimum of 0.5 prints as "0".
        return formatNumberValue(this.minValue, PropertyFormat.XML);
    }

    /**
     * Creates a string representation of the maximum property value which conforms to the XML format.
     * If no maximum value was specified, an empty string is returned.
     * 
     * @return a string representation of the maximum property value
     */
    public String getFormattedMaxValueString() {
        if (this.maxValue == null) {
            return "";
        }

        // Formatted in the same way as the minimum: XML output with the property's decimals limit.
        return formatNumberValue(this.maxValue, PropertyFormat.XML);
    }
}
