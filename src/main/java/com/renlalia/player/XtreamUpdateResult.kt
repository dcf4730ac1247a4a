/*
 * Counts of live, movie and series items, plus epgBytes.
 */
package com.renlalia.player

internal data class XtreamUpdateResult(val liveItems: Int, val movieItems: Int, val seriesItems: Int, val epgBytes: Long)
