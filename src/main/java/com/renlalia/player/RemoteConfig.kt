/*
 * Settings bundle whose defaults give a sample portal address, no maintenance, minimum version 1
 * and empty texts.
 */
package com.renlalia.player

internal data class RemoteConfig(
    val portalUrl: String = "http://portal.example:8080",
    val logoUrl: String = "",
    val backgroundUrl: String = "",
    val maintenance: Boolean = false,
    val minimumVersion: Long = 1,
    val updateUrl: String = "",
    val message: String = ""
)
