/*
 * Commits a staged update by passing the stage and cache directories unchanged to
 * commitStagedUpdate.
 */
package com.renlalia.player

import java.io.File

fun commitStagedUpdateStep(stage: File, cache: File) {
    commitStagedUpdate(stage, cache)
}
