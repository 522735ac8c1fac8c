/*
 * A name, value and description triple, read from a DataFormat or given directly, and with no
 * setters. getData writes it back under the same keys the DataFormat constructor reads, so the
 * output can be read again. WAFApp keys its configuration map by getName.
 */
package com.zoho.waf.agent;

import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

/**
 *
 * This is separate class to maintain all the configuration related
 * business logic
 */
public class WAFConfiguration {
    public static final String NAME = "NAME";
    public static final String VALUE = "VALUE";
    private static final String DESCRIPTION = "DESCRIPTION";

    private String name;
    private String value;
    private String description;

    public WAFConfiguration(String name, String value, String description) {
        this.name = name;
        this.value = value;
        this.description = description;
    }

    public WAFConfiguration(DataFormat object) {
        this.name = object.getString(NAME);
        this.value = object.getString(VALUE);
        this.description = object.getString(DESCRIPTION);
    }

    public String getValue() {
        return value;
    }

    public  String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Writes all three fields, including null ones, to a new record from the given factory.
     */
    public DataFormat getData(FormatFactory format) {
        DataFormat data = format.newInstance();
        data.put(NAME, getName());
        data.put(DESCRIPTION, getDescription());
        data.put(VALUE, getValue());
        return data;
    }

}
