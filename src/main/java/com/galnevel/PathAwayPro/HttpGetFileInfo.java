package com.galnevel.PathAwayPro;

/**
 * The result HttpGetToFile sends to its handler (msg.obj): the URL read, the file written and
 * the result code (0 on success, the same value as msg.arg2).
 */
public class HttpGetFileInfo {
	public String urlAddress;
	public String outFileName;
	public int err;
	public int type;
}
