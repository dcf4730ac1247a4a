/*
 * Removes the stage directory and its contents; false means some entry remained.
 */
package com.renlalia.player

import java.io.File

fun deleteStage(stage: File): Boolean = stage.deleteRecursively()
