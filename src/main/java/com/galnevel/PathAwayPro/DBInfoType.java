package com.galnevel.PathAwayPro;

import android.database.Cursor;

/**
 * One row of the databases table (tracks, routes, point databases, maps) as PathAwayDB reads and
 * writes it, plus the open point cursor and the position in it.
 */
public class DBInfoType {
	public long id;
	public String name;
	public String desc;
	public String activity;
	public int version;
	public String creationDate;
	public String modifiedDate;
	public double latitudeTL, longitudeTL, latitudeBR, longitudeBR;
	public double timeZoneOffset;
	public double modTimeZoneOffset;
	public int type;
	public int subtype;
	public int DBattributes;
	public long pointListID;
	public double totalDist;
	public double totalTime;
	public double eleMin, eleMax, eleGain, eleLoss, eleMaxGain, eleMaxLoss;
	public double maxSpeed;
	public double area;
	public double totalMovingTime;
	public int numRecords;
	public int totalsFlags;
	public double totalDistTimerPaused;
	public double totalTimeTimerPaused;
	public double minEle, maxEle;
	public String targetPointName;

	public Cursor ptCursor;
	public int onRecordNumber;
	public long onRecordID;
	public boolean inTransaction;
	public String orderBy;
}
