/*
 * Writes timestamped one-line entries to filesDir/diagnostics/diagnostics.log, but only after
 * install has set the file; until then every write returns silently. One lock guards the file
 * reference and each read-append-trim cycle, so concurrent callers add whole lines. info, warn and
 * error all go through write.
 */
package de.jalnonor.app.data

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * App-eigenes Diagnoseprotokoll.
 *
 * Einträge bleiben lokal in einer Datei; ab einer Größengrenze werden die
 * ältesten Zeilen verworfen.
 */
object AppLog {
    private const val FILE_NAME = "diagnostics.log"
    /**
     * Limit for the whole file, counted in characters rather than bytes, enforced after each
     * append.
     */
    private const val MAX_CHARS = 64_000
    private const val MAX_FIELD_CHARS = 500

    private val lock = Any()
    private var logFile: File? = null

    fun install(context: Context) {
        val appContext = context.applicationContext
        synchronized(lock) {
            // Repeat calls return here, so the device line is logged only on the first install.
            if (logFile != null) return
            val directory = File(appContext.filesDir, "diagnostics").apply {
                if (!exists()) mkdirs()
            }
            logFile = File(directory, FILE_NAME)
        }
        info("device", hardware(appContext))
    }

    fun info(area: String, message: String, meta: String? = null) =
        write("info", area, message, meta)

    fun warn(area: String, message: String, meta: String? = null) =
        write("warn", area, message, meta)

    /**
     * Logs only the message, or the class simple name when it is null; no stack trace is written.
     */
    fun error(area: String, throwable: Throwable, meta: String? = null) =
        write("error", area, throwable.message ?: throwable.javaClass.simpleName, meta)

    fun error(area: String, message: String, meta: String? = null) =
        write("error", area, message, meta)

    /**
     * Yields an empty string before install or while the file does not exist yet.
     */
    fun read(): String = synchronized(lock) { logFile?.takeIf { it.exists() }?.readText().orEmpty() }
    fun sizeChars(): Int = read().length

    fun clear() {
        synchronized(lock) {
            // A failed delete is swallowed; the next write creates the file again.
            logFile?.takeIf { it.exists() }?.let { runCatching { it.delete() } }
        }
    }

    /** Entfernt Zugangsdaten sowie Query und Fragment aus einer URL. */
    fun redactUrl(value: String): String =
        value.trim()
            .replace(Regex("//[^/@\\s]*@"), "//")
            .replace(Regex("[?#].*$"), "")

    private fun hardware(context: Context): String {
        val configuration = context.resources.configuration
        val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            configuration.locales[0]
        else
            @Suppress("DEPRECATION") configuration.locale
        return listOf(
            "os=android",
            "release=${Build.VERSION.RELEASE}",
            "sdk=${Build.VERSION.SDK_INT}",
            "manufacturer=${Build.MANUFACTURER ?: "unbekannt"}",
            "model=${Build.MODEL ?: "unbekannt"}",
            "device=${Build.DEVICE ?: "unbekannt"}",
            "app=1.6.0 (13)",
            "screen=${configuration.screenWidthDp}x${configuration.screenHeightDp}dp/${configuration.densityDpi}dpi",
            "uiMode=${configuration.uiMode}",
            "locale=${locale.toLanguageTag()}"
        ).joinToString(" ")
    }

    private fun write(level: String, area: String, message: String, meta: String?) {
        val file = synchronized(lock) { logFile } ?: return
        // A new formatter on each call, because SimpleDateFormat is not thread-safe and this runs
        // outside the lock.
        val timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date())
        val line = buildString {
            append(timestamp).append(' ')
            // Padding to five characters keeps INFO, WARN and ERROR aligned in one column.
            append(level.uppercase(Locale.US).padEnd(5)).append(' ')
            append(area.take(40)).append(": ")
            append(message.take(MAX_FIELD_CHARS).replace('\n', ' '))
            if (!meta.isNullOrBlank()) append(" | ").append(meta.take(MAX_FIELD_CHARS).replace('\n', ' '))
        }
        synchronized(lock) {
            // Any I/O failure is swallowed, so logging never throws to the caller.
            runCatching {
                // The whole file is reread and rewritten each time. If next has 64,120 chars,
                // overflow is 120; when the first newline at or after index 120 is at 150, the
                // text kept starts at 151 with 63,969 chars. Without such a newline, the last
                // MAX_CHARS characters are kept.
                var next = (if (file.exists()) file.readText() else "") + line + "\n"
                if (next.length > MAX_CHARS) {
                    val overflow = next.length - MAX_CHARS
                    val lineBreak = next.indexOf('\n', overflow)
                    next = if (lineBreak >= 0) next.substring(lineBreak + 1) else next.takeLast(MAX_CHARS)
                }
                file.writeText(next)
            }
        }
    }
}
