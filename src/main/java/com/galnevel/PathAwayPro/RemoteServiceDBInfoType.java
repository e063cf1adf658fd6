package com.galnevel.PathAwayPro;

/**
 * A remote tracking service (a row of RemoteDB's services table): where positions are sent to and
 * where the remote users' positions are retrieved from.
 */
public class RemoteServiceDBInfoType {
	public long id;
	public String service;
	public String name;
	public String sendaddress;
	public String retrieveaddress;
}
