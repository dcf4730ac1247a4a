/*
 * Builds an xtreamUrl for the get_vod_streams action and saves the JSON array as vod_streams.json
 * in stage.
 */
package com.renlalia.player

import java.io.File

fun fetchMovieItems(
    username: String,
    password: String,
    stage: File
) = downloadJsonArrayToStage(xtreamUrl(username, password, "get_vod_streams"), File(stage, "vod_streams.json"))
