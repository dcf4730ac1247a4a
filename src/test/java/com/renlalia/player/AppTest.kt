package com.renlalia.player

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.core.view.children
import androidx.media3.common.Format
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import androidx.media3.ui.AspectRatioFrameLayout
import com.renlalia.stub.PortalStub
import java.io.File
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest {
    private val stub = PortalStub.start()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val files get() = rule.activity.filesDir

    @After fun reset() { PortalStub.maintenance = false; PortalStub.minimumVersion = 1 }

    private fun see(text: String) = rule.waitUntil(9000) { rule.onAllNodesWithText(text, true).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(text: String) { see(text); rule.onAllNodesWithText(text)[0].performClick() }
    private fun signIn(user: String, pass: String = "1234") {
        see("Hyr")
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(user)
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement(pass)
        tap("Hyr")
    }
    private fun View.player(): VodControlsViewV44? = this as? VodControlsViewV44 ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.player() }
    private fun play(vararg path: String): VodControlsViewV44 {
        signIn("abonim"); tap("Vazhdo"); path.forEach(::tap); rule.waitForIdle()
        return rule.activity.window.decorView.player()!!
    }
    private fun playing() = rule.waitForIdle().let { rule.activity.window.decorView.player()?.player?.currentMediaItem?.localConfiguration?.uri.toString() }
    private fun back() { rule.activity.onBackPressedDispatcher.onBackPressed(); rule.waitForIdle() }

    @Test fun start() {
        see("Mirë se vini")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, rule.activity.requestedOrientation)
        assertEquals(1, rule.activity.getSharedPreferences("renlalia", 0).getInt("opens", 0))
        println(rule.onRoot().printToString())
        File("target/screen.png").outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun remoteConfigStops() {
        PortalStub.maintenance = true
        rule.activityRule.scenario.recreate()
        see("Mirë se vini")
        rule.onNodeWithText("Hyr").assertDoesNotExist()
        PortalStub.maintenance = false
        PortalStub.minimumVersion = 2
        rule.activityRule.scenario.recreate()
        see("/renlalia.apk")
        rule.onNodeWithText("Hyr").assertDoesNotExist()
    }

    @Test fun signInRefusals() {
        signIn("provevjeter"); see("Periudha juaj e testimit ka përfunduar")
        signIn("abonimvjeter"); see("Abonimi juaj ka skaduar")
        signIn("abonim", "x"); see("i gabuar")
        remoteConfigV57 = RemoteConfigV57("http://127.0.0.1:1")
        assertEquals(AccountStateV47.ERROR, checkAccountV47("abonim", "1234").state)
    }

    @Test fun updateFillsCache() {
        signIn("prove"); see("Kanale: 3 · Filma: 2 · Seriale: 2")
        rule.onAllNodesWithText("Gati", true).assertCountEquals(4)
        assertEquals("epg.xml live_categories.json live_streams.json series.json series_categories.json vod_categories.json vod_streams.json",
            File(files, "cache").list()!!.sorted().joinToString(" "))
        assertFalse(File(files, "stage").exists())
        assertThrows(Exception::class.java) { fetchLiveStreams("abonim", "x", File(files, "stage")) }
        assertFalse(File(files, "stage").exists())
    }

    @Test fun failedStepKeepsCache() {
        File(files, "stage/epg.xml").mkdirs(); File(files, "cache").mkdirs(); File(files, "cache/old").createNewFile()
        signIn("abonim"); see("EPG: Gabim")
        rule.onAllNodesWithText("Gati", true).assertCountEquals(3)
        assertFalse(File(files, "stage").exists())
        assertArrayEquals(arrayOf("old"), File(files, "cache").list())
    }

    @Test fun browseAndPlay() {
        play("Sport", "Sport Kanal"); rule.onNodeWithText("Lajme 24").assertDoesNotExist()
        assertEquals("${PortalStub.BASE}/live/abonim/1234/13.ts", playing()); back()
        tap("Filma"); tap("Drama"); tap("Udha e Gjatë"); see("Një udhëtim nëpër male."); see("Besnik Leka"); tap("Luaj")
        assertEquals("${PortalStub.BASE}/movie/abonim/1234/21.mp4", playing()); back(); back()
        tap("Seriale"); tap("Seriale Shqip"); tap("Fshati Ynë"); see("Jeta në një fshat"); tap("Sezoni 2"); tap("1. Dimri")
        assertEquals("${PortalStub.BASE}/series/abonim/1234/313.mp4", playing()); back()
        tap("Llogaria"); see("Abonim"); see("Ditë të mbetura: 29")
    }

    @Test fun searchFindsAllKinds() {
        signIn("abonim"); tap("Vazhdo"); tap("Kërko")
        rule.onNode(hasSetTextAction()).performTextInput("zzz"); see("Nuk u gjet asgjë.")
        rule.onNode(hasSetTextAction()).performTextReplacement("A")
        see("Info Kanal · Kanal"); see("Fshati Ynë · Serial"); tap("Dasma · Film"); see("Një dasmë plot të papritura.")
        assertEquals(listOf(1, 2, 1, 2), loadSeriesDetails("abonim", "1234", SeriesStream("31", "", "", "", "", "")).run { seasons + episodes[1]!!.map { it.episodeNum } })
    }

    @Test fun playerKeys() {
        val view = play("Lajme", "Lajme 24")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, rule.activity.requestedOrientation)
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)); rule.waitForIdle()
        assertTrue(view.isControllerFullyVisible)
        back(); assertFalse(view.isControllerFullyVisible)
        back(); assertNull(rule.activity.window.decorView.player())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, rule.activity.requestedOrientation)
    }

    @Test fun playerSettings() {
        val view = play("Lajme", "Lajme 24")
        rule.waitUntil(9000) { view.player!!.currentTracks.groups.size > 2 }
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        tap("Zmadho"); assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.resizeMode)
        see("sq • 1 kanale"); tap("en • 1 kanale")
        assertEquals("en", view.player!!.trackSelectionParameters.overrides.keys.single().getFormat(0).language)
    }

    @Test fun trackLabels() {
        val formats = listOf(Format.Builder().setLabel("Shqip").setLanguage("sq").build(), Format.Builder().setLanguage("und").setChannelCount(6).build(), Format.Builder().build())
        val group = Tracks.Group(TrackGroup(*formats.toTypedArray()), false, IntArray(3), BooleanArray(3))
        assertEquals(listOf("Shqip • sq", "6 kanale", "Pista 3"), (0..2).map { TrackChoiceV48(group, it).label })
    }
}
