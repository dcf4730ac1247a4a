/*
 * When a Compose disposable effect ends, restores the saved screen orientation and reapplies an
 * edge-to-edge layout with system bars hidden.
 */
package com.renlalia.player

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class OrientationRestore(
    private val activity: Activity?,
    private val previousOrientation: Int?
) : DisposableEffectResult {
    override fun dispose() {
        // With no activity, disposal does nothing.
        if (activity == null) return
        // A null saved orientation leaves the current requested orientation as it is.
        previousOrientation?.let { activity.requestedOrientation = it }
        // Edge-to-edge layout and hidden bars are reapplied whether or not an orientation was
        // restored.
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        WindowInsetsControllerCompat(activity.window, activity.window.decorView)
            .hide(WindowInsetsCompat.Type.systemBars())
    }
}
