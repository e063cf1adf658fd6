package com.galnevel.PathAwayPro;

/**
 * One row of the points table as PathAwayDB reads and writes it.
 */
public class PointInfoType {
	public long id;
	public long dbID;
	public String name;
	public String desc;
	public String iconStr;
	public int version;
	public long creationDate;
	public long modifiedDate;
	public double latitude;
	public double longitude;
	public double elevation;
	public long timeStamp;
	public int timeZoneOffset;
	public int imageID;
	public int iNMDist;
	public int iCourse;
	public int iFlags;
	public String imagesList;
}
