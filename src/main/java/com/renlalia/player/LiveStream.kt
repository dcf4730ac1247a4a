/*
 * Stream record whose archive fields default to off and zero duration.
 */
package com.renlalia.player

data class LiveStream(
    val id: String,
    val name: String,
    val icon: String,
    val tvArchive: Boolean = false,
    val archiveDuration: Int = 0
)
