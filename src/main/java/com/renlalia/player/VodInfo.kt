/*
 * Detail record pairing a VodStream with its descriptive text fields.
 */
package com.renlalia.player

data class VodInfo(val stream: VodStream, val backdrop: String, val genre: String, val plot: String, val cast: String, val director: String, val releaseDate: String)
