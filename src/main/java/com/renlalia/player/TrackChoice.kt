/*
 * Wraps one track of a Media3 track group, recomputing its format, pipe-joined signature and
 * display label on every read.
 */
package com.renlalia.player

import androidx.media3.common.Format
import androidx.media3.common.Tracks

internal data class TrackChoice(
    val group: Tracks.Group,
    val index: Int
) {
    val format: Format get() = group.getTrackFormat(index)
    val signature: String get() = listOf(group.mediaTrackGroup.id, index, format.id, format.language, format.label, format.sampleMimeType, format.channelCount, format.roleFlags).joinToString("|")
    val label: String get() {
        val parts = listOf(format.label?.takeIf { it.isNotBlank() }, format.language?.takeIf { it.isNotBlank() && it != "und" }, format.channelCount.takeIf { it > 0 }?.let { "$it kanale" })
        // Blank parts and language "und" drop out; e.g. language "en" with 2 channels gives "en •
        // 2 kanale", and nothing left gives "Pista 1" for index 0.
        return parts.filterNotNull().joinToString(" • ").ifBlank { "Pista ${index + 1}" }
    }
}
