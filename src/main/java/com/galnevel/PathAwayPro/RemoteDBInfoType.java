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

	// The stored record (RemoteDB.remoteWriteRecord)
	public int accountType;
	public String locationname;
	public String recordUUID;
	public double missionLat1;
	public double missionLon1;
	public double missionLat2;
	public double missionLon2;
	public double currentLat;
	public double currentLon;
	public int travelSpeed;
	public int direction;
	public int bearingLine;
	public double distance;
	public int originalGroupVersion;
	public int shareAccountID;
	public int groupID;
	public int uploadState;
	public int lastKnownState;
	public int inviteState;
	public double missionX1;
	public double missionY1;
	public double missionZ1;
	public String bitmap;
}
