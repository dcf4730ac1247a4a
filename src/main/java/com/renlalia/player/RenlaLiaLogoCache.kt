/*
 * Process-wide image cache that downloads bitmaps on the IO dispatcher, remembers both successes
 * and failures, and merges concurrent requests for one URL into a single download. One lock guards
 * all three collections. A loader records its result before completing its deferred, so later
 * callers get the stored outcome instead of fetching again.
 */
package com.renlalia.player

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal object RenlaLiaLogoCache {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Any()
    private val bitmaps = mutableMapOf<String, Bitmap>()
    private val failedUrls = mutableSetOf<String>()
    private val inFlight = mutableMapOf<String, CompletableDeferred<Bitmap?>>()

    /**
     * Returns the cached bitmap, if any, paired with whether the URL is blank or has already
     * failed and so will not load.
     */
    fun snapshot(url: String): Pair<Bitmap?, Boolean> =
        synchronized(lock) {
            bitmaps[url] to (url.isBlank() || url in failedUrls)
        }

    fun request(url: String): Deferred<Bitmap?> = synchronized(lock) {
        bitmaps[url]?.let { cached ->
            return CompletableDeferred(cached)
        }
        if (url.isBlank() || url in failedUrls) { return CompletableDeferred(null) }
        // A caller arriving during a download receives the same deferred rather than starting
        // another fetch.
        inFlight[url]?.let { return it }

        val created = CompletableDeferred<Bitmap?>()
        inFlight[url] = created
        scope.launch {
            var loaded: Bitmap? = null
            var connection: HttpURLConnection? = null
            try {
                connection = openRenlaLiaConnection(URL(url))
                connection.connectTimeout = 8_000
                connection.readTimeout = 10_000
                connection.instanceFollowRedirects = true
                loaded = connection.inputStream.use(BitmapFactory::decodeStream)
            } catch (_: Exception) {
                loaded = null
            } finally {
                try { connection?.disconnect() } catch (_: Exception) {}
            }
            synchronized(lock) {
                // A null from decodeStream also counts as failure, and failed URLs are never
                // removed, so they are not retried.
                if (loaded != null) bitmaps[url] = loaded else failedUrls += url
                inFlight.remove(url)
            }
            created.complete(loaded)
        }
        return created
    }
}
