package com.galnevel.PathAwayPro;

/**
 * A coordinate formatted by the engine in one of its coordinate formats (getFormattedCoords).
 */
public class FormattedLocCoord {
}
