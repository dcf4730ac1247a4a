/*
 * Builds an xtreamUrl for the get_live_categories action and saves the returned JSON array as
 * live_categories.json in stage.
 */
package com.renlalia.player

import java.io.File

fun fetchLiveCategories(
    username: String,
    password: String,
    stage: File
) = downloadJsonArrayToStage(xtreamUrl(username, password, "get_live_categories"), File(stage, "live_categories.json"))
