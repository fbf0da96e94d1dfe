package com.dorvovan.common;

/**
 * {@link FileData} whose length is called its size.
 */
public class FileBean extends FileData {

    /**
     * Size and length are one field: setSize(n) then getLength() gives n.
     */
    public void setSize(int size) { setLength(size); }

    public int getSize() { return getLength(); }
}
