package de.jalnonor.app.data

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Reads the update manifest ({version, versionCode, sizeBytes, apkUrl, sha256}) and downloads the
 * APK it names, keeping the file only when its SHA-256 matches.
 */
object AppUpdater {
    const val DEFAULT_MANIFEST_URL = "https://updates.example/jalnonor/update.json"

    /** The JVM system property jalnonor.updateUrl points the check at another server. */
    val manifestUrl: String get() = System.getProperty("jalnonor.updateUrl") ?: DEFAULT_MANIFEST_URL

    suspend fun check(): AppUpdateInfo = withContext(Dispatchers.IO) {
        val root = JSONObject(get(manifestUrl) { it.bufferedReader().use { reader -> reader.readText() } })
        AppUpdateInfo(
            version = root.getString("version"),
            versionCode = root.getInt("versionCode"),
            sizeBytes = root.optLong("sizeBytes"),
            apkUrl = root.getString("apkUrl"),
            sha256 = root.getString("sha256").lowercase(),
        )
    }

    suspend fun download(info: AppUpdateInfo, target: File, onPercent: (Int) -> Unit) = withContext(Dispatchers.IO) {
        target.parentFile?.mkdirs()
        val digest = MessageDigest.getInstance("SHA-256")
        try {
            get(info.apkUrl) { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        done += read
                        if (info.sizeBytes > 0) onPercent((done * 100 / info.sizeBytes).toInt().coerceAtMost(100))
                    }
                }
            }
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (actual != info.sha256) throw IOException("Die Prüfsumme des Updates stimmt nicht. Die Datei wurde verworfen.")
        } catch (error: Exception) {
            target.delete()
            throw error
        }
    }

    private fun <T> get(url: String, read: (java.io.InputStream) -> T): T {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 20_000
            connection.readTimeout = 45_000
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("Der Update-Server antwortet mit HTTP $code.")
            return connection.inputStream.use(read)
        } finally {
            connection.disconnect()
        }
    }
}
