/*
 * Runs a player controller by remote keys and touch instead of auto-show. The posted hideControls
 * runnable is the one hide timer, and revealControls shows the controller and restarts that timer.
 * Back hides visible controls and otherwise calls exitPlayer. Menu calls openPlayerSettings.
 */
package com.renlalia.player

import android.content.Context
import android.view.KeyEvent
import android.view.MotionEvent

internal class VodControlsView(context: Context) : PreferencesPlayerView(context) {
    var exitPlayer: () -> Unit = {}
    var openPlayerSettings: () -> Unit = {}
    /**
     * Set when a center-key press starts with the controls hidden, so that press only reveals the
     * controls.
     */
    private var revealKey = false
    /**
     * Remembers that the Back key-down hid the controls, so the matching key-up does not also
     * exit.
     */
    private var backHidesControls = false

    private val hideControls = Runnable {
        hideController()
    }

    init {
        useController = true
        resizeMode = context.storedResizeMode()
        controllerAutoShow = false
        controllerHideOnTouch = false
        controllerShowTimeoutMs = 3_500
    }

    fun revealControls() {
        showController()
        // Dropping any pending hide first keeps a single timer, so each call restarts the 3.5 s
        // countdown.
        removeCallbacks(hideControls)
        postDelayed(hideControls, controllerShowTimeoutMs.toLong())
    }

    fun handleBack() {
        if (isControllerFullyVisible) {
            removeCallbacks(hideControls)
            hideController()
        } else {
            exitPlayer()
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_MENU) {
            // Only the first key-down opens settings, while the key-up and repeats are still
            // consumed.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) openPlayerSettings()
            return true
        }

        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                backHidesControls = isControllerFullyVisible
                if (backHidesControls) {
                    removeCallbacks(hideControls)
                    hideController()
                }
            }

            // Exit only on key-up, and only if the key-down didn't just hide the controls.
            if (event.action == KeyEvent.ACTION_UP && !event.isCanceled && !backHidesControls) exitPlayer()
            return true
        }

        val isCenterKey = event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
            event.keyCode == KeyEvent.KEYCODE_ENTER ||
            event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER

        if (isCenterKey && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            // This is decided once per press, on its first key-down.
            revealKey = !isControllerFullyVisible
        }

        if (isCenterKey && revealKey) {
            revealControls()
            if (event.action == KeyEvent.ACTION_UP) revealKey = false
            return true
        }

        // While the controls are shown, any other key-down restarts the hide timer and still goes
        // through normal dispatch.
        if (event.action == KeyEvent.ACTION_DOWN && isControllerFullyVisible) revealControls()
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN || event.actionMasked == MotionEvent.ACTION_UP) revealControls()
        return super.dispatchTouchEvent(event)
    }

    override fun onDetachedFromWindow() {
        // Drops a pending hide so it cannot run after the view is detached.
        removeCallbacks(hideControls)
        super.onDetachedFromWindow()
    }
}
