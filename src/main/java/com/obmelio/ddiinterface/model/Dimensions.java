/*
 * Exposes an int width and height through getters only.
 */
package com.obmelio.ddiinterface.model;

public class Dimensions {
    private int width;

    private int height;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
