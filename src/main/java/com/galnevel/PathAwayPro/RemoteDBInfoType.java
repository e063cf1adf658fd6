package com.galnevel.PathAwayPro;

/**
 * A remote tracking user or service: a row of RemoteDB, and the record handed to the engine (remoteReceived).
 */
public class RemoteDBInfoType {
	public long id;
	public String name;
	public String service;
	public String accountName;
	public String accountPassword;
	public double latitude;
	public double longitude;
	public double elevation;
	public long locationTime;
	public long timeStamp;
	public int timeZoneOffset;
	public int iCourse;
	public double speed;
	public int iHDOP;
}
