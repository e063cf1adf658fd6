package com.galnevel.PathAwayPro;

/**
 * The result HttpGetToString and HttpPostToString send to their handler (msg.obj). outString
 * holds the reply, or the error text when msg.arg2 is negative, or null when nothing came back.
 */
public class HttpGetStringInfo {
	public int idRef;
	public int type;
	public String outString;
	public String urlAddress;
	public long callbackPtr;
}
