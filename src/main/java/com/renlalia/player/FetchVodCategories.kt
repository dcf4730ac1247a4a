/*
 * Builds an xtreamUrl for the get_vod_categories action and saves the JSON array as
 * vod_categories.json in stage.
 */
package com.renlalia.player

import java.io.File

fun fetchVodCategories(
    username: String,
    password: String,
    stage: File
) = downloadJsonArrayToStage(xtreamUrl(username, password, "get_vod_categories"), File(stage, "vod_categories.json"))
