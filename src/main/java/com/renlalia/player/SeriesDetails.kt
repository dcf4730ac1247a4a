/*
 * Bundles a series with its plot, credits, seasons and episode lists.
 */
package com.renlalia.player

data class SeriesDetails(val series: SeriesStream, val plot: String, val cast: String, val director: String, val genre: String, val seasons: List<Int>, val episodes: Map<Int, List<SeriesEpisode>>)
