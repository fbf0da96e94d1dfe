/*
 * Wraps one string value and returns it unchanged from getValue.
 */
package com.dorvovan.libpboc.event;

public class StringHolder {
    private String value;

    public StringHolder(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
