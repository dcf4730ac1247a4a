package com.renlalia.player

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun App() = MaterialTheme(darkColorScheme()) {
    Surface(Modifier.fillMaxSize()) {
        val context = LocalContext.current
        var config by remember { mutableStateOf<RemoteConfigV57?>(null) }
        LaunchedEffect(Unit) { config = withContext(Dispatchers.IO) { loadRemoteConfigV57(context.getString(R.string.remote_config_url)) }.also { remoteConfigV57 = it } }
        var user by remember { mutableStateOf("") }
        var pass by remember { mutableStateOf("") }
        var account by remember { mutableStateOf<XtreamAccountV47?>(null) }
        var updated by remember { mutableStateOf(false) }
        val c = config ?: return@Surface Text("RenlaLia")
        val cache = File(context.filesDir, "cache")
        when {
            c.maintenance -> Text(c.message.ifBlank { "RenlaLia është në mirëmbajtje. Provoni më vonë." })
            context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode < c.minimumVersion ->
                Column { Text(c.message.ifBlank { "Ky version i RenlaLia nuk mbështetet më. Ju lutemi përditësojeni." }); Text(c.updateUrl) }
            account == null -> SignIn(c) { u, p, a -> user = u; pass = p; account = a }
            !updated -> Update(user, pass, File(context.filesDir, "stage"), cache) { updated = true }
            else -> Home(account!!, cache, user, pass)
        }
    }
}

@Composable
private fun Logo(url: String, modifier: Modifier = Modifier) {
    var bitmap by remember(url) { mutableStateOf(RenlaLiaLogoCacheV46.snapshot(url).first) }
    if (bitmap == null) LaunchedEffect(url) { bitmap = RenlaLiaLogoCacheV46.request(url).await() }
    bitmap?.let { Image(it.asImageBitmap(), null, modifier) }
}

@Composable
private fun SignIn(config: RemoteConfigV57, signedIn: (String, String, XtreamAccountV47) -> Unit) {
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var notice by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    Box {
        Logo(config.backgroundUrl, Modifier.fillMaxSize())
        Column(Modifier.padding(16.dp)) {
            Logo(config.logoUrl, Modifier.size(48.dp))
            Text(config.message)
            OutlinedTextField(user, { user = it }, label = { Text("Përdoruesi") })
            OutlinedTextField(pass, { pass = it }, label = { Text("Fjalëkalimi") }, visualTransformation = PasswordVisualTransformation())
            Button({
                scope.launch {
                    val result = withContext(Dispatchers.IO) { checkAccountV47(user, pass) }
                    notice = when (result.state) {
                        AccountStateV47.ACTIVE -> ""
                        AccountStateV47.EXPIRED -> result.account!!.expiredNoticeV56()
                        AccountStateV47.REJECTED -> "Përdoruesi ose fjalëkalimi është i gabuar."
                        AccountStateV47.ERROR -> "Nuk u arrit lidhja me serverin. Provoni përsëri."
                    }
                    if (result.state == AccountStateV47.ACTIVE) signedIn(user, pass, result.account!!)
                }
            }) { Text("Hyr") }
            Text(notice)
        }
    }
}

@Composable
private fun Update(user: String, pass: String, stage: File, cache: File, done: () -> Unit) {
    val phases = remember { mutableStateListOf(*Array(4) { UpdatePhaseV25.WAITING }) }
    var result by remember { mutableStateOf<XtreamUpdateResult?>(null) }
    var attempt by remember { mutableIntStateOf(0) }
    LaunchedEffect(attempt) {
        phases.fill(UpdatePhaseV25.WAITING)
        val steps = listOf(
            { fetchLiveCategories(user, pass, stage); fetchLiveStreams(user, pass, stage).toLong() },
            { fetchVodCategories(user, pass, stage); fetchMovieItems(user, pass, stage).toLong() },
            { fetchSeriesCategories(user, pass, stage); fetchSeriesItems(user, pass, stage).toLong() },
            { fetchEpg(user, pass, stage) })
        val counts = mutableListOf<Long>()
        try {
            steps.forEachIndexed { i, step ->
                phases[i] = UpdatePhaseV25.ACTIVE
                counts += withContext(Dispatchers.IO) { step() }
                phases[i] = UpdatePhaseV25.DONE
            }
            withContext(Dispatchers.IO) { commitStagedUpdateStep(stage, cache) }
            result = XtreamUpdateResult(counts[0].toInt(), counts[1].toInt(), counts[2].toInt(), counts[3])
        } catch (_: Exception) {
            phases[counts.size] = UpdatePhaseV25.ERROR
            withContext(Dispatchers.IO) { deleteStage(stage) }
        }
    }
    Column(Modifier.padding(16.dp)) {
        Text("Përditësimi i përmbajtjes")
        listOf("TV live", "Filma", "Seriale", "EPG").forEachIndexed { i, name ->
            Text("$name: " + listOf("Në pritje", "Në vazhdim", "Gati", "Gabim")[phases[i].ordinal])
        }
        result?.run {
            Text("Kanale: $liveItems · Filma: $movieItems · Seriale: $seriesItems · EPG: $epgBytes bajt")
            Button(done) { Text("Vazhdo") }
        }
        if (UpdatePhaseV25.ERROR in phases) Button({ attempt++ }) { Text("Provo përsëri") }
    }
}

@Composable
private fun <T> Pick(items: List<T>, modifier: Modifier = Modifier, icon: (T) -> String = { "" }, label: (T) -> String, pick: (T) -> Unit) =
    LazyColumn(modifier) {
        items(items) {
            Row(Modifier.fillMaxWidth().clickable { pick(it) }.padding(8.dp)) { Logo(icon(it), Modifier.size(32.dp)); Text(label(it)) }
        }
    }

@Composable
private fun <T> Loaded(load: () -> T, content: @Composable (T) -> Unit) {
    var value by remember { mutableStateOf<Result<T>?>(null) }
    LaunchedEffect(Unit) { value = withContext(Dispatchers.IO) { runCatching(load) } }
    value?.run { getOrNull()?.let { content(it) } ?: Text("Nuk u ngarkua.") } ?: Text("Po ngarkohet…")
}

@Composable
private fun Details(image: String, vararg lines: String, actions: @Composable () -> Unit) = Row(Modifier.padding(16.dp)) {
    Logo(image, Modifier.size(160.dp))
    Column { lines.forEach { Text(it) }; actions() }
}

@Composable
private fun Home(account: XtreamAccountV47, cache: File, user: String, pass: String) = Box {
    var tab by remember { mutableIntStateOf(0) }
    var query by remember { mutableStateOf("") }
    var open by remember { mutableStateOf<SearchResultV55?>(null) }
    var playing by remember { mutableStateOf<String?>(null) }
    val pick = { it: SearchResultV55 -> if (it.live != null) playing = streamUrl(user, pass, "live", it.live.id, "ts") else open = it }
    Column {
        Row { listOf("TV live", "Filma", "Seriale", "Kërko", "Llogaria").forEachIndexed { i, name -> TextButton({ tab = i; open = null }) { Text(name) } } }
        val movie = open?.movie
        val series = open?.series
        when {
            movie != null -> Loaded({ loadVodInfo(user, pass, movie) }) {
                Details(it.backdrop, movie.name, it.genre, it.plot, "Aktorët: ${it.cast}", "Regjisori: ${it.director}", "Data: ${it.releaseDate}") {
                    Button({ playing = streamUrl(user, pass, "movie", movie.id, movie.containerExtension) }) { Text("Luaj") }
                }
            }
            series != null -> Loaded({ loadSeriesDetails(user, pass, series) }) { details ->
                var season by remember { mutableStateOf(details.seasons.firstOrNull()) }
                Details(series.backdrop, series.name, details.genre, details.plot, "Aktorët: ${details.cast}", "Regjisori: ${details.director}") {
                    Row { details.seasons.forEach { TextButton({ season = it }) { Text("Sezoni $it") } } }
                    Pick(details.episodes[season].orEmpty(), label = { "${it.episodeNum}. ${it.title}" }) {
                        playing = streamUrl(user, pass, "series", it.id, it.extension)
                    }
                }
            }
            tab < 3 -> {
                var category by remember(tab) { mutableStateOf("") }
                Row {
                    Pick(remember(tab) { cache.categoriesV55(tab) }, Modifier.weight(1f), label = { it.second }) { category = it.first }
                    Pick(remember(tab, category) { cache.itemsV55(tab, category) }, Modifier.weight(2f),
                        { it.live?.icon ?: it.movie?.icon ?: it.series!!.cover }, { it.title }, pick)
                }
            }
            tab == 3 -> Column {
                OutlinedTextField(query, { query = it }, label = { Text("Kërko kanale, filma, seriale") })
                val hits = remember(query) { if (query.isBlank()) emptyList() else searchV55(cache, query) }
                if (query.isNotBlank() && hits.isEmpty()) Text("Nuk u gjet asgjë.")
                Pick(hits, label = { "${it.title} · ${it.kind}" }, pick = pick)
            }
            else -> Column(Modifier.padding(16.dp)) {
                Text("Llogaria: ${account.username} · ${account.accountTypeLabelV56()}")
                Text("Skadon më: ${account.expirationLabel()}")
                Text("Ditë të mbetura: ${account.remainingDays() ?: "-"}")
            }
        }
    }
    BackHandler(open != null) { open = null }
    playing?.let { Player(it) { playing = null } }
}

@Composable
private fun Player(url: String, exit: () -> Unit) {
    val context = LocalContext.current
    val player = remember { ExoPlayer.Builder(context).build().apply { setMediaItem(MediaItem.fromUri(url)); prepare(); playWhenReady = true } }
    var view by remember { mutableStateOf<VodControlsViewV44?>(null) }
    var settings by remember { mutableStateOf(false) }
    DisposableEffect(Unit) {
        val activity = context as? Activity
        val previous = activity?.requestedOrientation
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        OrientationRestore(activity, previous)
    }
    DisposableEffect(Unit) { onDispose { player.release() } }
    AndroidView({ VodControlsViewV44(it).apply { this.player = player; exitPlayer = exit; openPlayerSettings = { settings = true }; view = this } }, Modifier.fillMaxSize())
    BackHandler { view?.handleBack() }
    if (settings) PlayerSettings(player) { settings = false }
}

@Composable
private fun PlayerSettings(player: ExoPlayer, close: () -> Unit) {
    val context = LocalContext.current
    var resize by remember { mutableIntStateOf(context.resizeModeV48()) }
    var tracks by remember { mutableStateOf(player.currentTracks) }
    DisposableEffect(player) {
        val listener = object : Player.Listener { override fun onTracksChanged(changed: Tracks) { tracks = changed } }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }
    @Composable fun Choice(label: String, selected: Boolean, choose: () -> Unit) =
        Row(Modifier.clickable(onClick = choose)) { RadioButton(selected, choose); Text(label) }
    AlertDialog(close, { TextButton(close) { Text("Mbyll") } }, title = { Text("Cilësimet e luajtësit") }, text = {
        Column {
            listOf(AspectRatioFrameLayout.RESIZE_MODE_FIT to "Përshtat", AspectRatioFrameLayout.RESIZE_MODE_FILL to "Mbush",
                AspectRatioFrameLayout.RESIZE_MODE_ZOOM to "Zmadho").forEach { (mode, label) ->
                Choice(label, resize == mode) {
                    context.getSharedPreferences("renlalia_player_v48", 0).edit().putInt("resize", mode).apply()
                    resize = mode
                }
            }
            listOf(C.TRACK_TYPE_AUDIO to "Audio", C.TRACK_TYPE_TEXT to "Titrat").forEach { (type, title) ->
                Text(title)
                tracks.groups.filter { it.type == type }.flatMap { g -> (0 until g.length).map { TrackChoiceV48(g, it) } }.forEach {
                    key(it.signature) {
                        Choice(it.label, it.group.isTrackSelected(it.index)) {
                            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                                .setOverrideForType(TrackSelectionOverride(it.group.mediaTrackGroup, it.index)).build()
                        }
                    }
                }
            }
        }
    })
}
