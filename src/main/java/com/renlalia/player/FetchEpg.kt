/*
 * Downloads the EPG with the given credentials into epg.xml inside the stage directory.
 */
package com.renlalia.player

import java.io.File

fun fetchEpg(
    username: String,
    password: String,
    stage: File
) = downloadEpgToStage(username, password, File(stage, "epg.xml"))
