/*
 * Media3 player view whose resize mode follows a stored preference: storedResizeMode supplies the
 * value, and a change listener keeps it current only while the view is attached.
 */
package com.renlalia.player

import android.content.Context
import android.content.SharedPreferences
import androidx.media3.ui.PlayerView

/**
 * Applies the stored resize mode when attached and again whenever that preference changes.
 */
internal open class PreferencesPlayerView(context: Context) : PlayerView(context) {
    private val preferences = context.getSharedPreferences("renlalia_player_v48", Context.MODE_PRIVATE)
    /**
     * Only the "resize" key matters; changes to any other key are ignored.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "resize" -> resizeMode = context.storedResizeMode()
            else -> Unit
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        resizeMode = context.storedResizeMode()
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    override fun onDetachedFromWindow() {
        // Registration is paired with attach and detach, so a re-attached view subscribes again
        // and a detached view stops reacting.
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener)
        super.onDetachedFromWindow()
    }
}
