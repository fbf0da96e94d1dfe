/*
 * Mutable description of one print item: a bitmap or a text string with alignment, font size,
 * typeface and a bold flag, plus an int type. The class only stores these values and does no
 * drawing itself; PAPERWIDTH is a fixed constant of 380 that any caller can read without an
 * instance.
 */
package com.dorvovan.oaf.device;

import android.graphics.Bitmap;
import android.graphics.Typeface;

public class PrinterData {
    public static final int PAPERWIDTH = 380;

    private Bitmap bitmap;
    private int type;
    private int fontAlign;
    private int fontSize;
    private Typeface fontTypeface;
    private boolean isBoldFont;
    private String text;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getFontAlign() {
        return fontAlign;
    }

    public int getFontSize() {
        return fontSize;
    }

    public Typeface getFontTypeface() {
        return fontTypeface;
    }

    public boolean getIsBoldFont(){
        return isBoldFont;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setFontAlign(int fontAlign) {
        this.fontAlign = fontAlign;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setFontTypeface(Typeface fontTypeface) {
        this.fontTypeface = fontTypeface;
    }

    public void setIsBoldFont(boolean isBoldFont){
        this.isBoldFont = isBoldFont;
    }
    public void setText(String text) {
        this.text = text;
    }

    public void setType(int type) {
        this.type = type;
    }
}
