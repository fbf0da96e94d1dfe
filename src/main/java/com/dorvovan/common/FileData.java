package com.dorvovan.common;

/**
 * File to send to the terminal: the data of {@link com.dorvovan.oaf.key.FileBean} under the
 * path/name/length names.
 */
public class FileData extends com.dorvovan.oaf.key.FileBean {

    /**
     * Aliases only. Each one reads or writes the same field as the inherited FileBean getter or
     * setter.
     */
    public void setPath(String path) { setFilePath(path); }

    public void setName(String name) { setFileName(name); }

    public String getName() { return getFileName(); }

    public void setLength(int length) { setFileLength(length); }

    public int getLength() { return getFileLength(); }
}
