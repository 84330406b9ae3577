/*
 * Downloads a playlist with a GET request on the IO dispatcher and returns the body as text, with
 * 20 seconds to connect and 45 seconds per read.
 */
package de.jalnonor.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchPlaylist(url: String, model: MainViewModel): String = withContext(Dispatchers.IO) {
    val connection = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 20_000
        readTimeout = 45_000
        instanceFollowRedirects = true
        requestMethod = "GET"
        setRequestProperty("Accept", "*/*")
        setRequestProperty("User-Agent", "JalnoNor/1.6.0 (Android)")
    }
    try {
        val code = connection.responseCode
        // A 404 or 500 becomes an IOException whose message comes from model.httpErrorMessage.
        if (code !in 200..299) throw IOException(model.httpErrorMessage(code, "Playlist"))
        // use closes the reader even when readLimited throws at the MAX_IMPORT_CHARS cap.
        connection.inputStream.bufferedReader().use { reader ->
            model.readLimited(reader, MAX_IMPORT_CHARS, "Playlist")
        }
    } finally {
        // Disconnecting in finally releases the connection whether reading succeeds or throws.
        connection.disconnect()
    }
}
