/*
 * Downloads an EPG document with a GET request on the IO dispatcher and returns its body as text,
 * read through model.readLimited with the MAX_IMPORT_CHARS limit.
 */
package de.jalnonor.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchEpg(url: String, model: MainViewModel): String = withContext(Dispatchers.IO) {
    val connection = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 20_000
        readTimeout = 45_000
        instanceFollowRedirects = true
        requestMethod = "GET"
        setRequestProperty("Accept", "application/xml,text/xml,*/*")
        setRequestProperty("User-Agent", "JalnoNor/1.6.0 (Android)")
    }
    try {
        val code = connection.responseCode
        // A status outside 200 to 299, for example 404, throws an IOException before any body is
        // read.
        if (code !in 200..299) throw IOException(model.httpErrorMessage(code, "EPG"))
        connection.inputStream.bufferedReader().use { reader ->
            model.readLimited(reader, MAX_IMPORT_CHARS, "EPG-Datei")
        }
    } finally {
        connection.disconnect()
    }
}
