/*
 * A mutable holder for a file's name, path, length and a byte form of that length; nothing ties
 * the two length fields together, so callers must set both.
 */
package com.dorvovan.oaf.key;

/**
 *
 * 文件信息bean ,Firile前缀标识命令包里需要stongsoft文件的操作
 *
 */
public class FileBean {
	//文件名称
	private String fileName;
	//文人l路径
	private String filePath;
	//文件长度
	private int fileLength;
	// 长度的字节表示形式
	private byte[] fileLengthByByte;

	/**
	 * Stays 0, and the strings and byte array stay null, until the matching setter runs.
	 */
	public int getFileLength() {
		return fileLength;
	}

	public byte[] getFileLengthByByte() {
		return fileLengthByByte;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFileLength(int fileLength) {
		this.fileLength = fileLength;
	}

	public void setFileLengthByByte(byte[] fileLengthByByte) {
		this.fileLengthByByte = fileLengthByByte;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

}
