package com.galnevel.PathAwayPro;

/**
 * A map's header as the engine reports it.
 */
public class MapInfoType {
}
