/*
 * Provides the portal access layer. It builds URLs from the shared remoteConfig, reads HTTP
 * bodies, stages downloads to files, commits staged files into the cache and parses the JSON the
 * portal returns. checkAccount and the detail loaders query the portal live, while cachedItems and
 * cachedCategories read the JSON files a refresh left in the cache. The player preference helpers
 * use the same preferences file as the player view, so its resize listener hears their writes.
 */
package com.renlalia.player

import android.content.Context
import androidx.media3.ui.AspectRatioFrameLayout
import com.renlalia.player.AccountState.*
import java.io.File
import java.net.*
import org.json.*

internal var remoteConfig = RemoteConfig()

fun openRenlaLiaConnection(url: URL) = url.openConnection() as HttpURLConnection

/**
 * Reads the whole body as UTF-8 text; connection and I/O failures propagate to the caller.
 */
internal fun readText(url: String) = openRenlaLiaConnection(URL(url)).inputStream.use { it.reader().readText() }

private fun credentials(username: String, password: String) =
    "username=${URLEncoder.encode(username, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}"

/**
 * Only the credentials are encoded; action is appended as is, so it can carry extra parameters
 * such as vod_id.
 */
fun xtreamUrl(username: String, password: String, action: String) =
    "${remoteConfig.portalUrl}/player_api.php?${credentials(username, password)}&action=$action"

/**
 * Parses before writing, so a reply that is not a JSON array throws and writes no file; returns
 * the item count.
 */
fun downloadJsonArrayToStage(url: String, file: File) = JSONArray(readText(url)).also {
    file.parentFile?.mkdirs()
    file.writeText(it.toString())
}.length()

/**
 * Streams the body straight to the file and returns the number of bytes copied.
 */
fun downloadEpgToStage(username: String, password: String, file: File): Long {
    file.parentFile?.mkdirs()
    return openRenlaLiaConnection(URL("${remoteConfig.portalUrl}/xmltv.php?${credentials(username, password)}"))
        .inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
}

/**
 * Each top-level stage entry overwrites the cache entry of the same name, then the stage is
 * removed.
 */
fun commitStagedUpdate(stage: File, cache: File) {
    stage.listFiles()?.forEach { it.copyTo(File(cache, it.name), overwrite = true) }
    stage.deleteRecursively()
}

fun incrementOpenCount(context: Context) =
    context.getSharedPreferences("renlalia", Context.MODE_PRIVATE).run { edit().putInt("opens", getInt("opens", 0) + 1).apply() }

fun Context.playerPreferences() = getSharedPreferences("renlalia_player_v48", Context.MODE_PRIVATE)

fun Context.storedResizeMode() = playerPreferences().getInt("resize", AspectRatioFrameLayout.RESIZE_MODE_FIT)

/**
 * Any fetch or parse failure yields the defaults; missing portalUrl or minimumVersion keep theirs,
 * other missing strings become empty and maintenance false.
 */
internal fun loadRemoteConfig(url: String) = RemoteConfig().let { d ->
    runCatching { JSONObject(readText(url)).run {
        RemoteConfig(optString("portalUrl", d.portalUrl), optString("logoUrl"), optString("backgroundUrl"), optBoolean("maintenance"),
            optLong("minimumVersion", d.minimumVersion), optString("updateUrl"), optString("message"))
    } }.getOrDefault(d)
}

internal fun checkAccount(username: String, password: String) = try {
    val info = JSONObject(readText(xtreamUrl(username, password, ""))).getJSONObject("user_info")
    fun text(key: String) = info.optString(key)
    // Missing or non-numeric numbers become null, and only is_trial equal to "1" marks a trial.
    val account = XtreamAccount(text("username"), text("status"), text("exp_date").toLongOrNull(), text("active_cons").toLongOrNull(),
        text("max_connections").toLongOrNull(), text("is_trial") == "1")
    when {
        // Rejection is checked before expiry, so auth "0" wins even for an expired account; any
        // exception, such as a missing user_info, ends as ERROR.
        text("auth") == "0" -> AccountResult(REJECTED)
        account.isExpired() -> AccountResult(EXPIRED, account)
        else -> AccountResult(ACTIVE, account)
    }
} catch (_: Exception) {
    AccountResult(ERROR)
}

private fun JSONArray.objects() = (0 until length()).map(::getJSONObject)

private fun File.objects(name: String) = JSONArray(File(this, "$name.json").readText()).objects()

/**
 * Takes the first element when the key holds an array, otherwise the plain string.
 */
private fun JSONObject.first(key: String) = optJSONArray(key)?.optString(0) ?: optString(key)

internal fun File.cachedItems(kind: Int, category: String? = null) =
    objects(listOf("live_streams", "vod_streams", "series")[kind]).filter { category == null || it.optString("category_id") == category }.map { with(it) {
        val name = optString("name")
        when (kind) {
            0 -> SearchResult(name, "Kanal", live = LiveStream(optString("stream_id"), name, optString("stream_icon"), optString("tv_archive") == "1", optInt("tv_archive_duration")))
            1 -> SearchResult(name, "Film", movie = VodStream(optString("stream_id"), name, optString("stream_icon"), optString("rating"), optString("year"), optString("container_extension")))
            else -> SearchResult(name, "Serial", series = SeriesStream(optString("series_id"), name, optString("cover"), first("backdrop_path"), optString("rating"), optString("releaseDate")))
        }
    } }

internal fun File.cachedCategories(kind: Int) = objects(listOf("live", "vod", "series")[kind] + "_categories").map { it.optString("category_id") to it.optString("category_name") }

internal fun loadVodInfo(username: String, password: String, stream: VodStream) =
    JSONObject(readText(xtreamUrl(username, password, "get_vod_info&vod_id=${stream.id}"))).getJSONObject("info").run {
        VodInfo(stream, first("backdrop_path"), optString("genre"), optString("plot"), optString("cast"), optString("director"), optString("releasedate"))
    }

internal fun loadSeriesDetails(username: String, password: String, series: SeriesStream): SeriesDetails {
    val answer = JSONObject(readText(xtreamUrl(username, password, "get_series_info&series_id=${series.id}")))
    val seasons = answer.getJSONObject("episodes")
    // Season keys are parsed as integers, so a non-numeric key throws; the season list is then
    // sorted ascending.
    val episodes = seasons.keys().asSequence().associate { season ->
        season.toInt() to seasons.getJSONArray(season).objects().map {
            SeriesEpisode(it.optString("id"), it.optString("title"), it.optInt("episode_num"), season.toInt(), it.optString("container_extension"))
        }
    }
    return answer.getJSONObject("info").run {
        SeriesDetails(series, optString("plot"), optString("cast"), optString("director"), optString("genre"), episodes.keys.sorted(), episodes)
    }
}
