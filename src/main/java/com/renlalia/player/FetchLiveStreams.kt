/*
 * Builds an xtreamUrl for the get_live_streams action and saves the JSON array as
 * live_streams.json in stage.
 */
package com.renlalia.player

import java.io.File

fun fetchLiveStreams(
    username: String,
    password: String,
    stage: File
) = downloadJsonArrayToStage(xtreamUrl(username, password, "get_live_streams"), File(stage, "live_streams.json"))
