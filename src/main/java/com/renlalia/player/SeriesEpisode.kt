/*
 * Holds one episode's id, title, episode and season numbers and extension.
 */
package com.renlalia.player

data class SeriesEpisode(val id: String, val title: String, val episodeNum: Int, val season: Int, val extension: String)
