/*
 * Holds one text string, given at construction and read through getText.
 */
package com.dorvovan.libpboc.fetchdata;

public class TextPayload {
    private String text;
    public TextPayload(String text) {
        this.text = text;
    }
    public String getText() {
        return text;
    }
}
