/*
 * Holds one series entry's id, name, artwork, rating and release date.
 */
package com.renlalia.player

data class SeriesStream(val id: String, val name: String, val cover: String, val backdrop: String, val rating: String, val releaseDate: String)
