/*
 * Builds an xtreamUrl for the get_series_categories action and saves the JSON array as
 * series_categories.json in stage.
 */
package com.renlalia.player

import java.io.File

fun fetchSeriesCategories(
    username: String,
    password: String,
    stage: File
) = downloadJsonArrayToStage(xtreamUrl(username, password, "get_series_categories"), File(stage, "series_categories.json"))
