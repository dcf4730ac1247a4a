/*
 * Catalog entry for one on-demand item, with every field held as a string.
 */
package com.renlalia.player

data class VodStream(val id: String, val name: String, val icon: String, val rating: String, val year: String, val containerExtension: String)
