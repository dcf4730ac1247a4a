/*
 * Drives the whole UI as one state machine. It fetches the remote config once, then shows one of
 * five screens in order of precedence: a maintenance message, an update-required message, the
 * sign-in form, the catalogue refresh or the browsing home. Network and file work runs on the IO
 * dispatcher through io. The loaded config is also written to the shared remoteConfig, so URL
 * builders elsewhere use its portal. Home reads the refreshed cache files, opens detail screens on
 * demand and overlays PlayerScreen while a stream URL is set.
 */
package com.renlalia.player

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.*
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout.*
import com.renlalia.player.AccountState.ACTIVE
import java.io.File
import kotlinx.coroutines.*

private val kinds = listOf("TV live", "Filma", "Seriale")

/**
 * Runs a blocking block on the IO dispatcher and resumes with its value, so network and file calls
 * stay off the main thread.
 */
private suspend fun <T> io(block: () -> T) = withContext(Dispatchers.IO) { block() }

@Composable
fun App() {
    val context = LocalContext.current
    var config by remember { mutableStateOf<RemoteConfig?>(null) }
    // Keyed on Unit, so the fetch runs once per composition of App; the result also replaces the
    // global remoteConfig that xtreamUrl and the play URLs read.
    LaunchedEffect(Unit) { config = io { loadRemoteConfig(context.getString(R.string.remote_config_url)) }.also { remoteConfig = it } }
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var notice by remember { mutableStateOf("") }
    var account by remember { mutableStateOf<XtreamAccount?>(null) }
    var updated by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val version = remember { context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode }
    // Until the config arrives only the name is shown; loadRemoteConfig returns defaults on
    // failure, so this state ends once the fetch returns.
    val c = config ?: return Text("RenlaLia")
    // Branch order sets precedence: maintenance beats an outdated version, which beats sign-in,
    // which beats the refresh.
    when {
        c.maintenance -> Text(c.message.ifBlank { "Në mirëmbajtje." })
        version < c.minimumVersion ->
            Text(c.message.ifBlank { "Përditësoni:" } + "\n" + c.updateUrl)
        account == null -> Box {
            Logo(c.backgroundUrl, Modifier.fillMaxSize())
            Column(Modifier.padding(16.dp)) {
                Logo(c.logoUrl, Modifier.size(48.dp))
                Text(c.message)
                OutlinedTextField(user, { user = it }, label = { Text("Përdoruesi") })
                OutlinedTextField(pass, { pass = it }, label = { Text("Fjalëkalimi") }, visualTransformation = PasswordVisualTransformation())
                Button({
                    scope.launch {
                        val (state, found) = io { checkAccount(user, pass) }
                        // Only an ACTIVE result stores the account and so moves on to the refresh;
                        // an expired account is shown only through its notice.
                        if (state == ACTIVE) account = found
                        // Indexed by the AccountState ordinal in its declared order ACTIVE,
                        // EXPIRED, REJECTED, ERROR, so reordering the enum mixes up the messages;
                        // ACTIVE clears the notice and orEmpty covers a null one.
                        notice = listOf("", found?.expiredNotice(), "Të dhëna të gabuara.", "Serveri nuk u gjet.")[state.ordinal].orEmpty()
                    }
                }) { Text("Hyr") }
                Text(notice)
            }
        }
        !updated -> Update(user, pass, File(context.filesDir, "stage"), File(context.filesDir, "cache")) { updated = true }
        else -> Home(account!!, File(context.filesDir, "cache"), user, pass)
    }
}

@Composable
private fun Logo(url: String, modifier: Modifier) {
    var bitmap by remember(url) { mutableStateOf(RenlaLiaLogoCache.snapshot(url).first) }
    // Only a cache miss starts a load; blank or previously failed URLs resolve to null and nothing
    // is drawn.
    if (bitmap == null) LaunchedEffect(url) { bitmap = RenlaLiaLogoCache.request(url).await() }
    bitmap?.let { Image(it.asImageBitmap(), null, modifier) }
}

@Composable
private fun Update(user: String, pass: String, stage: File, cache: File, done: () -> Unit) = Column(Modifier.padding(16.dp)) {
    // Incrementing attempt rebuilds phases and restarts the LaunchedEffect, which is how a retry
    // reruns every step from the first.
    var attempt by remember { mutableIntStateOf(0) }
    val phases = remember(attempt) { mutableStateListOf(*Array(4) { UpdatePhase.WAITING }) }
    var result by remember { mutableStateOf<XtreamUpdateResult?>(null) }
    LaunchedEffect(attempt) {
        val counts = mutableListOf<Long>()
        try {
            // Steps run strictly in order into the stage; the first three return item counts and
            // the EPG step a byte count, and each phase is ACTIVE while its step runs, then DONE.
            listOf(
                { fetchLiveCategories(user, pass, stage); fetchLiveStreams(user, pass, stage).toLong() },
                { fetchVodCategories(user, pass, stage); fetchMovieItems(user, pass, stage).toLong() },
                { fetchSeriesCategories(user, pass, stage); fetchSeriesItems(user, pass, stage).toLong() },
                { fetchEpg(user, pass, stage) }
            ).forEachIndexed { i, step -> phases[i] = UpdatePhase.ACTIVE; counts += io(step); phases[i] = UpdatePhase.DONE }
            // Staged files reach the cache only after all four steps succeed.
            io { commitStagedUpdateStep(stage, cache) }
            result = XtreamUpdateResult(counts[0].toInt(), counts[1].toInt(), counts[2].toInt(), counts[3])
        } catch (_: Exception) {
            // counts grows by one per finished step, so its size is the index of the step that
            // threw, and only that row shows the error.
            phases[counts.size] = UpdatePhase.ERROR
            io { deleteStage(stage) }
        }
    }
    // Row names are kinds plus EPG, one per step; status text is picked by UpdatePhase ordinal,
    // WAITING through ERROR.
    phases.forEachIndexed { i, phase -> Text((kinds + "EPG")[i] + ": " + listOf("Në pritje", "Në vazhdim", "Gati", "Gabim")[phase.ordinal]) }
    result?.run {
        Text("Kanale: $liveItems · Filma: $movieItems · Seriale: $seriesItems · EPG: $epgBytes bajt")
        Button(done) { Text("Vazhdo") }
    }
    if (UpdatePhase.ERROR in phases) Button({ attempt++ }) { Text("Provo përsëri") }
}

/**
 * The icon defaults to a blank URL, for which Logo draws nothing; a click hands the row's item to
 * pick.
 */
@Composable
private fun <T> Pick(items: List<T>, icon: (T) -> String = { "" }, label: (T) -> String, pick: (T) -> Unit) =
    LazyColumn { items(items) { Row(Modifier.clickable { pick(it) }.padding(8.dp)) { Logo(icon(it), Modifier.size(32.dp)); Text(label(it)) } } }

@Composable
private fun <T> Details(load: () -> T, image: (T) -> String, text: (T) -> String, actions: @Composable (T) -> Unit) {
    var value by remember { mutableStateOf<T?>(null) }
    // Loads once on the IO dispatcher; a throwing load becomes null, so nothing is shown.
    LaunchedEffect(Unit) { value = io { runCatching(load).getOrNull() } }
    value?.let { Row { Logo(image(it), Modifier.size(160.dp)); Column { Text(text(it)); actions(it) } } }
}

@Composable
private fun Home(account: XtreamAccount, cache: File, user: String, pass: String) = Box {
    // Tabs 0 to 2 match kinds and the cached file kinds, 3 is search and 4 the account page.
    var tab by remember { mutableIntStateOf(0) }
    var query by remember { mutableStateOf("") }
    var open by remember { mutableStateOf<SearchResult?>(null) }
    var playing by remember { mutableStateOf<String?>(null) }
    val all = remember { (0..2).flatMap { cache.cachedItems(it) } }
    // Builds portal/kind/user/pass/id.extension from the current remoteConfig, e.g. live 13 for
    // abonim and 1234 gives portalUrl/live/abonim/1234/13.ts; setting playing shows the player.
    val play = { kind: String, id: String, extension: String -> playing = "${remoteConfig.portalUrl}/$kind/$user/$pass/$id.$extension" }
    // Live channels play at once with the ts extension; movies and series open their details
    // instead.
    val pick = { it: SearchResult -> if (it.live != null) play("live", it.live.id, "ts") else open = it }
    val movie = open?.movie
    val series = open?.series
    Column {
        Row { (kinds + "Kërko" + "Llogaria").forEachIndexed { i, name -> TextButton({ tab = i; open = null }) { Text(name) } } }
        when {
            movie != null -> Details({ loadVodInfo(user, pass, movie) }, { it.backdrop },
                { "${movie.name}\n${it.genre} · ${it.releaseDate}\n${it.plot}\n${it.cast}\n${it.director}" }) {
                Button({ play("movie", movie.id, movie.containerExtension) }) { Text("Luaj") }
            }
            series != null -> Details({ loadSeriesDetails(user, pass, series) }, { series.backdrop },
                { "${series.name}\n${it.genre}\n${it.plot}\n${it.cast}\n${it.director}" }) { details ->
                var season by remember { mutableStateOf(details.seasons.firstOrNull()) }
                Row { details.seasons.forEach { TextButton({ season = it }) { Text("Sezoni $it") } } }
                Pick(details.episodes[season].orEmpty(), label = { "${it.episodeNum}. ${it.title}" }) { play("series", it.id, it.extension) }
            }
            tab < 3 -> Row {
                // Reset whenever the tab changes, so a category id from another kind is never
                // applied.
                var category by remember(tab) { mutableStateOf("") }
                Pick(cache.cachedCategories(tab), label = { it.second }) { category = it.first }
                // Re-read from the cache only when tab or category changes; a series row has
                // neither live nor movie, so its cover is used.
                Pick(remember(tab, category) { cache.cachedItems(tab, category) }, { it.live?.icon ?: it.movie?.icon ?: it.series!!.cover }, { it.title }, pick)
            }
            tab == 3 -> Column {
                OutlinedTextField(query, { query = it }, label = { Text("Kërko") })
                // Case-insensitive substring match on titles; a blank query matches nothing, so
                // the list starts empty.
                val hits = all.filter { query.isNotBlank() && it.title.contains(query, true) }
                if (query.isNotBlank() && hits.isEmpty()) Text("Nuk u gjet asgjë.")
                Pick(hits, label = { "${it.title} · ${it.kind}" }, pick = pick)
            }
            else -> Text("${account.accountTypeLabel()}\nSkadon: ${account.expirationLabel()}\nDitë të mbetura: ${account.remainingDays()}")
        }
    }
    // Enabled only while details are open; PlayerScreen's handler is added later, so it takes back
    // presses first while a stream plays.
    BackHandler(open != null) { open = null }
    playing?.let { PlayerScreen(it) { playing = null } }
}

@Composable
private fun PlayerScreen(url: String, exit: () -> Unit) {
    val context = LocalContext.current
    val player = remember { ExoPlayer.Builder(context).build().apply { setMediaItem(MediaItem.fromUri(url)); prepare(); play() } }
    var settings by remember { mutableStateOf(false) }
    val view = remember { VodControlsView(context).apply { isFocusableInTouchMode = true; this.player = player; exitPlayer = exit; openPlayerSettings = { settings = true } } }
    DisposableEffect(Unit) {
        val activity = context as Activity
        // The restore object gets the orientation read before the switch, since also runs after
        // the constructor, and as the effect's result it is disposed when the player leaves.
        OrientationRestore(activity, activity.requestedOrientation).also { activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE }
    }
    DisposableEffect(Unit) { onDispose { player.release() } }
    AndroidView({ view }, Modifier.fillMaxSize())
    LaunchedEffect(Unit) { view.requestFocus() }
    // Back first hides visible controls and exits only when they are already hidden.
    BackHandler { view.handleBack() }
    if (settings) PlayerSettings(player) { settings = false }
}

@Composable
private fun PlayerSettings(player: ExoPlayer, close: () -> Unit) = AlertDialog(close, { TextButton(close) { Text("Mbyll") } }, text = {
    val context = LocalContext.current
    @Composable fun Choice(label: String, selected: Boolean, choose: () -> Unit) =
        Row(Modifier.clickable { choose(); close() }) { RadioButton(selected, null); Text(label) }
    Column {
        // Writing resize to the player preferences is heard by the view's preference listener;
        // each radio shows whether its mode is the stored one.
        listOf(RESIZE_MODE_FIT to "Përshtat", RESIZE_MODE_FILL to "Mbush", RESIZE_MODE_ZOOM to "Zmadho").forEach { (mode, label) ->
            Choice(label, context.storedResizeMode() == mode) { context.playerPreferences().edit().putInt("resize", mode).apply() }
        }
        listOf(C.TRACK_TYPE_AUDIO to "Audio", C.TRACK_TYPE_TEXT to "Titrat").forEach { (type, title) ->
            Text(title)
            player.currentTracks.groups.filter { it.type == type }.flatMap { group -> (0 until group.length).map { TrackChoice(group, it) } }.forEach {
                key(it.signature) {
                    Choice(it.label, it.group.isTrackSelected(it.index)) {
                        // setOverrideForType replaces any earlier override of the same track type,
                        // so only the latest audio or text pick applies.
                        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                            .setOverrideForType(TrackSelectionOverride(it.group.mediaTrackGroup, it.index)).build()
                    }
                }
            }
        }
    }
})
