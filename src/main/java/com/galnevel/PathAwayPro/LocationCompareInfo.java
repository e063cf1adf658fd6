package com.galnevel.PathAwayPro;

/**
 * Distance and bearing between two locations, computed by the engine.
 */
public class LocationCompareInfo {
}
