/*
 * Bundles a title and kind with live, movie and series streams, each null unless passed.
 */
package com.renlalia.player

internal data class SearchResult(val title: String, val kind: String, val live: LiveStream? = null, val movie: VodStream? = null, val series: SeriesStream? = null)
