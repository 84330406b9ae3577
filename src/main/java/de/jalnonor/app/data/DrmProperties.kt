/*
 * Builds a `ChannelDrm` from a Kodi property map. The scheme comes from the license-type entry.
 * The license-key entry is split at its first '|' into a license server URL and an '&'-separated
 * list of header pairs, and each header name and value is URL-decoded. The result is null when the
 * scheme is not recognised, when the key is missing or blank, or when the server part is empty.
 */
package de.jalnonor.app.data

import de.jalnonor.app.model.ChannelDrm
import de.jalnonor.app.model.DrmScheme

import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/**
 * Liest DRM-Angaben aus `#KODIPROP`-Lizenzeinträgen (inputstream.adaptive).
 */
object DrmProperties {
    const val LICENSE_TYPE = "inputstream.adaptive.license_type"

    const val LICENSE_KEY = "inputstream.adaptive.license_key"

    fun drmFrom(properties: Map<String, String>): ChannelDrm? {
        val scheme = DrmScheme.fromKodiprop(properties[LICENSE_TYPE]) ?: return null
        val rawKey = properties[LICENSE_KEY]?.trim().orEmpty()
        if (rawKey.isEmpty()) return null

        // "server|header1=value1&header2=value2"
        val separator = rawKey.indexOf('|')
        val server = if (separator >= 0) rawKey.substring(0, separator) else rawKey
        val encodedHeaders = if (separator >= 0) rawKey.substring(separator + 1) else null

        return ChannelDrm(
            scheme = scheme,
            licenseUrl = server.trim().ifEmpty { return null },
            headers = licenseHeaders(encodedHeaders),
        )
    }

    private fun licenseHeaders(raw: String?): Map<String, String> {
        if (raw.isNullOrBlank()) return emptyMap()
        val headers = linkedMapOf<String, String>()
        raw.split('&').forEach { pair ->
            val separator = pair.indexOf('=')
            // This skips pairs with no '=' or with an empty name such as "=v". An empty value like
            // "A=" is kept.
            if (separator <= 0) return@forEach
            val name = decode(pair.substring(0, separator).trim())
                .ifEmpty { return@forEach }
            // If a name repeats, the last value wins, and the linked map keeps the position of its
            // first occurrence.
            headers[name] =
                decode(pair.substring(separator + 1))
        }
        return headers
    }

    // Ein "+" bleibt als Pluszeichen erhalten; bei ungültiger Kodierung wird der Rohwert genutzt.
    private fun decode(value: String): String =
        runCatching { URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8.name()) }
            .getOrDefault(value)
}
