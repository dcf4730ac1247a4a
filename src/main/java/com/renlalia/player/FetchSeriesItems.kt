/*
 * Builds an xtreamUrl for the get_series action and saves the returned JSON array as series.json
 * in stage.
 */
package com.renlalia.player

import java.io.File

fun fetchSeriesItems(
    username: String,
    password: String,
    stage: File
) = downloadJsonArrayToStage(xtreamUrl(username, password, "get_series"), File(stage, "series.json"))
