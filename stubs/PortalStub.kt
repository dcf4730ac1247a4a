// Stand-in for the Xtream portal and the remote config: an HTTP server answering from stubs/portal.json.
package com.renlalia.stub

import com.sun.net.httpserver.*
import java.io.File
import java.net.*
import org.json.*

object PortalStub {
    const val BASE = "http://127.0.0.1:8765"
    var maintenance = false
    var minimumVersion = 1L
    private val data = JSONObject(File("stubs/portal.json").readText().replace("\"@", "\"$BASE"))
    private val server by lazy { HttpServer.create(InetSocketAddress("127.0.0.1", 8765), 0).apply { createContext("/", ::answer); start() } }

    fun start() = server

    private fun items(key: String) = data.getJSONArray(key).let { a -> (0 until a.length()).map(a::getJSONObject) }

    private fun answer(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val path = exchange.requestURI.path.split("/")
        val user = items("accounts").find { it["username"] == (query["username"] ?: path.getOrNull(2)) && it["password"] == (query["password"] ?: path.getOrNull(3)) }
        val action = query["action"].orEmpty()
        val body: Any? = when {
            path[1] == "config.json" -> data.getJSONObject("config").put("maintenance", maintenance).put("minimumVersion", minimumVersion)
            path[1].endsWith(".png") -> File("stubs", path[1])
            user == null -> JSONObject("{user_info: {auth: 0}}").takeIf { path[1] == "player_api.php" }
            path[1] == "xmltv.php" -> items("get_live_streams").joinToString("", "<tv>", "</tv>") { "<channel id=\"${it["stream_id"]}\"><display-name>${it["name"]}</display-name></channel>" }
            // Any live, movie or series path gets the same media.mp4, whatever stream it names,
            // unlike a real Xtream portal, which serves that stream.
            path[1] != "player_api.php" -> File("stubs/media.mp4").takeIf { path[1] in setOf("live", "movie", "series") }
            // Active and maximum connections are fixed at 0 and 1 here, while a real portal
            // reports the account's own counts.
            action == "" -> JSONObject().put("user_info", JSONObject(user, arrayOf("username", "is_trial")).put("auth", 1).put("active_cons", "0").put("max_connections", "1")
                .put("exp_date", "${System.currentTimeMillis() / 1000 + user.getLong("days") * 86_400}").put("status", if (user.getLong("days") < 0) "Expired" else "Active"))
            action == "get_vod_info" -> items("get_vod_streams").first { it["stream_id"] == query["vod_id"] }.let { JSONObject().put("info", it) }
            action == "get_series_info" -> JSONObject().put("info", items("get_series").first { it["series_id"] == query["series_id"] })
                .put("episodes", data.getJSONObject("episodes")[query["series_id"]])
            else -> JSONArray(items(action).filter { query["category_id"] in setOf(null, it.optString("category_id")) })
        }
        val bytes = if (body is File) body.readBytes() else body?.toString()?.toByteArray() ?: byteArrayOf()
        exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
