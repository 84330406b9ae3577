package de.jalnonor.app.data

import android.content.Context
import android.content.res.Configuration
import android.os.Build

/**
 * Ermittelt den Plattform-Identifier der App: "firetv", "androidtv" oder "android".
 */
object DeviceIdentity {
    fun platform(context: Context): String {
        // Checked before the UI mode, so an Amazon TV device reports "firetv" and never
        // "androidtv".
        if (Build.MANUFACTURER.equals("Amazon", ignoreCase = true)) return "firetv"

        val mode = context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
        return if (mode == Configuration.UI_MODE_TYPE_TELEVISION) "androidtv" else "android"
    }

    /** Anzeigename aus Hersteller und Modell, höchstens 60 Zeichen lang. */
    fun name(): String {
        val raw = listOf(Build.MANUFACTURER, Build.MODEL).filter { it.isNotBlank() }.joinToString(" ")
        // Whitespace runs are collapsed to one space. Cutting to 60 characters happens only after
        // trimming and the fallback name.
        val name = raw.replace(Regex("\\s+"), " ").trim().ifBlank { "Android-Gerät" }
        return name.take(60)
    }
}
