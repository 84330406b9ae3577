/*
 * Lists the DRM systems a protected stream can use, each with its KODIPROP key, a system UUID and
 * a display label; fromKodiprop maps a raw KODIPROP value back to one entry.
 */
package de.jalnonor.app.model

import java.util.UUID

/**
 * Unterstützte DRM-Systeme für geschützte Streams.
 * Namen entsprechen den Kodi-DRM-Schlüsseln.
 */
enum class DrmScheme(val kodipropName: String, val uuid: UUID, val label: String) {
    WIDEVINE(
        kodipropName = "com.widevine.alpha",
        uuid = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed"),
        label = "Widevine",
    ),
    PLAYREADY(
        kodipropName = "com.microsoft.playready",
        uuid = UUID.fromString("9a04f079-9840-4286-ab92-e65be0885f95"),
        label = "PlayReady",
    );

    companion object {
        fun fromKodiprop(value: String?): DrmScheme? {
            // Trimming and lowercasing lets " COM.Widevine.Alpha " match WIDEVINE; a null value
            // returns null immediately.
            val v = value?.trim()?.lowercase() ?: return null
            // An unknown key yields null rather than throwing.
            return entries.firstOrNull { it.kodipropName == v }
        }
    }
}
