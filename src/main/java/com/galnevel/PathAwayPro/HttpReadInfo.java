package com.galnevel.PathAwayPro;

/**
 * One web-map tile request of the download queue (Globals.mWebMapTileList), filled in by the
 * engine: the URL and query, the tile file to write, the engine's reference and map type, and
 * the state of the download (err is the result code of a failed one).
 */
public class HttpReadInfo {
	public String httpRequestURL;
	public String httpRequestMsg;
	public String outFileName;
	public int idRef;
	public int type;
	public boolean isActive;
	public boolean isDownloading;
	public int err;
}
