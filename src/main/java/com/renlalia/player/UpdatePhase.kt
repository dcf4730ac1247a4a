/*
 * Names four phases: WAITING, ACTIVE, DONE and ERROR.
 */
package com.renlalia.player

internal enum class UpdatePhase { WAITING, ACTIVE, DONE, ERROR }
