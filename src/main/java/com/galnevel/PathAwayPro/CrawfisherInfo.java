package com.galnevel.PathAwayPro;

/**
 * Trap status of a point, filled by the engine (getCrawfisherInfo).
 */
public class CrawfisherInfo {
	public long lastVisitDate;
	public String formattedTrapStatus;
	public int trapQuality;
	public String formattedCatchInfo;
}
