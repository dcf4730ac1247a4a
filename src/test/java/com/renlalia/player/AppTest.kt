/*
 * Drives MainActivity end to end under Robolectric against a PortalStub. Screens are found by
 * their visible text through see and tap, and the player is reached through the view tree. The
 * tests cover remote-config gating, sign-in outcomes, a failed and a retried refresh, browsing and
 * search, player keys and settings, and track labels. Stub flags a test changes are set back
 * before it ends.
 */
package com.renlalia.player

import android.content.pm.ActivityInfo.*
import android.graphics.Bitmap
import android.view.*
import android.view.KeyEvent.*
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.core.view.children
import androidx.media3.common.*
import com.renlalia.stub.PortalStub
import java.io.File
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest {
    /**
     * Initialised before the rule field, so the stub is up when the activity launches.
     */
    private val stub = PortalStub.start()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val activity get() = rule.activity

    /**
     * Waits up to 9 seconds for any node whose text contains the string, since substring matching
     * is on.
     */
    private fun see(text: String) = rule.waitUntil(9000) { rule.onAllNodesWithText(text, true).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(vararg texts: String) = texts.forEach { see(it); rule.onAllNodesWithText(it)[0].performClick() }
    private fun signIn(user: String, pass: String = "1234") {
        // The first text field is the user and the second the password; replacement clears earlier
        // input, so signIn can be repeated.
        see("Hyr"); listOf(user, pass).forEachIndexed { i, text -> rule.onAllNodes(hasSetTextAction())[i].performTextReplacement(text) }; tap("Hyr")
    }
    private fun View.find(): VodControlsView? = this as? VodControlsView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.find() }
    private fun view() = rule.waitForIdle().let { activity.window.decorView.find() }
    /**
     * Checks the URI handed to the player, then presses back once, which with controls hidden
     * leaves the player.
     */
    private fun played(path: String) = assertEquals(PortalStub.BASE + path, view()!!.player!!.currentMediaItem!!.localConfiguration!!.uri.toString()).also { back() }
    private fun back() = activity.onBackPressedDispatcher.onBackPressed()

    @Test fun start() {
        see("Mirë se vini")
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertEquals(1, activity.getSharedPreferences("renlalia", 0).getInt("opens", 0))
        println(rule.onRoot().printToString())
        File("target/screen.png").outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun remoteConfigStops() {
        PortalStub.maintenance = true
        // Recreating reruns App, which fetches the config again.
        rule.activityRule.scenario.recreate()
        see("Mirë se vini"); rule.onNodeWithText("Hyr").assertDoesNotExist()
        PortalStub.maintenance = false; PortalStub.minimumVersion = 2
        rule.activityRule.scenario.recreate()
        see("/renlalia.apk"); rule.onNodeWithText("Hyr").assertDoesNotExist()
        PortalStub.minimumVersion = 1
    }

    @Test fun signInAndUpdate() {
        val stage = File(activity.filesDir, "stage")
        val cache = File(activity.filesDir, "cache")
        // Pre-creates epg.xml as a directory inside the stage, and an old entry in the cache.
        File(stage, "epg.xml").mkdirs(); File(cache, "old").mkdirs()
        signIn("provevjeter"); see("Periudha")
        signIn("abonimvjeter"); see("skaduar")
        signIn("abonim", "x"); see("gabuara")
        // The three catalogue steps finish and the EPG step fails, which must leave no stage and
        // only the old cache entry.
        signIn("prove"); see("EPG: Gabim"); rule.onAllNodesWithText("Gati", true).assertCountEquals(3)
        assertFalse(stage.exists()); assertEquals(1, cache.list()!!.size)
        // The retry reruns every step and commits eight entries, including the old one.
        tap("Provo përsëri"); see("Kanale: 3 · Filma: 2 · Seriale: 1")
        assertEquals(8, cache.list()!!.size); assertFalse(stage.exists())
        assertThrows(Exception::class.java) { fetchLiveStreams("prove", "x", stage) }
        assertFalse(stage.exists())
    }

    @Test fun browseAndSearch() {
        // Only the Sport category's channel is listed.
        signIn("abonim"); tap("Vazhdo", "Sport", "Sport Kanal"); rule.onNodeWithText("Lajme 24").assertDoesNotExist()
        played("/live/abonim/1234/13.ts")
        tap("Filma", "Drama", "Udha e Gjatë"); see("Besnik Leka"); tap("Luaj")
        played("/movie/abonim/1234/21.mp4")
        tap("Seriale", "Seriale Shqip", "Fshati Ynë"); see("Jeta"); see("2. Festa"); tap("Sezoni 2", "1. Dimri")
        played("/series/abonim/1234/313.mp4")
        tap("Llogaria"); see("Abonim\n"); see("Ditë të mbetura: 29")
        tap("Kërko")
        rule.onNode(hasSetTextAction()).performTextInput("zzz"); see("Nuk u gjet asgjë.")
        rule.onNode(hasSetTextAction()).performTextReplacement("A")
        // The query "A" matches a channel, a series and a film, as the search ignores case.
        see("Info Kanal · Kanal"); see("Fshati Ynë · Serial"); tap("Dasma · Film"); see("çuditshme")
    }

    @Test fun player() {
        signIn("abonim"); tap("Vazhdo", "Lajme", "Lajme 24")
        val view = view()!!
        // Waits until the stream's track groups are known, so the settings dialog can list them.
        rule.waitUntil(9000) { view.player!!.currentTracks.groups.size > 2 }
        activity.dispatchKeyEvent(KeyEvent(ACTION_DOWN, KEYCODE_MENU)); tap("Zmadho")
        // 4 is the zoom resize mode, applied through the preference listener.
        assertEquals(4, view.resizeMode)
        activity.dispatchKeyEvent(KeyEvent(ACTION_DOWN, KEYCODE_MENU)); see("sq • 1 kanale"); tap("en • 1 kanale")
        assertEquals("en", view.player!!.trackSelectionParameters.overrides.keys.single().getFormat(0).language)
        // A centre press with hidden controls reveals them.
        activity.dispatchKeyEvent(KeyEvent(ACTION_DOWN, KEYCODE_DPAD_CENTER)); rule.waitForIdle()
        assertTrue(view.isControllerFullyVisible)
        // The first back only hides the controls, keeping sensor landscape; the second exits and
        // restores landscape.
        back(); assertFalse(view.isControllerFullyVisible)
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        back(); assertNull(view())
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
    }

    @Test fun trackLabels() {
        val group = Tracks.Group(TrackGroup(Format.Builder().setLanguage("und").build(), Format.Builder().setLabel("Shqip").build()), false, IntArray(2), BooleanArray(2))
        // The language "und" and no label give the 1-based fallback; a label alone is used as it
        // stands.
        assertEquals(listOf("Pista 1", "Shqip"), (0..1).map { TrackChoice(group, it).label })
    }
}
