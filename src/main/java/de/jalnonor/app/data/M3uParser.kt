/*
 * Reads M3U playlist text line by line and turns each stream line into a Channel. Channels are
 * deduplicated by URL and kept in first-seen order. #EXTINF lines set pending name, logo, group
 * and tvg-id. #EXTGRP sets a fallback group that persists across entries, and #KODIPROP lines
 * collect key/value properties. The next stream line consumes the pending info and properties,
 * which are then reset, and a media kind is guessed from keywords.
 */
package de.jalnonor.app.data

import de.jalnonor.app.model.Channel
import de.jalnonor.app.model.MediaKind
import java.util.Locale

object M3uParser {
    private const val MAX_CHANNELS = 50_000
    /**
     * Captures key="value" pairs where keys are letters, digits, underscores or hyphens and values
     * contain no double quotes.
     */
    private val attributePattern = Regex("""([A-Za-z0-9_-]+)\s*=\s*"([^"]*)"""")

    fun parse(content: String): List<Channel> {
        // Keyed by URL, so a repeated URL keeps its first entry via putIfAbsent while insertion
        // order is preserved.
        val channels = linkedMapOf<String, Channel>()
        var pending: PendingInfo? = null
        var pendingGroup = ""
        // DRM properties declared via #KODIPROP, applied to the next stream URL.
        val pendingProperties = linkedMapOf<String, String>()

        content.lineSequence().forEach { rawLine ->
            val line = rawLine.trim().removePrefix("\uFEFF")
            if (line.isEmpty()) return@forEach

            when {
                line.startsWith("#EXTINF", ignoreCase = true) -> {
                    val metadataPart = line.substringAfter(":", "")
                    // Splitting at the last comma lets attribute values contain commas, but only
                    // text after the final comma becomes the title, e.g. #EXTINF:-1
                    // tvg-id="a",News, Live yields title "Live".
                    val titleStart = metadataPart.lastIndexOf(',')
                    val attributes = if (titleStart >= 0) metadataPart.substring(0, titleStart) else ""
                    val title = if (titleStart >= 0) metadataPart.substring(titleStart + 1).trim() else ""
                    val parsed = linkedMapOf<String, String>()
                    attributePattern.findAll(attributes).forEach { match ->
                        parsed[match.groupValues[1].lowercase(Locale.ROOT)] = match.groupValues[2].trim()
                    }
                    // A second #EXTINF before any stream line replaces the earlier pending info.
                    pending = PendingInfo(
                        name = title.ifBlank { "Unbenannter Eintrag" },
                        logo = parsed["tvg-logo"]?.takeIf { it.isNotBlank() },
                        group = parsed["group-title"]?.takeIf { it.isNotBlank() } ?: pendingGroup,
                        tvgId = parsed["tvg-id"]?.takeIf { it.isNotBlank() }
                    )
                }

                line.startsWith("#EXTGRP:", ignoreCase = true) -> {
                    pendingGroup = line.substringAfter(":").trim()
                }

                line.startsWith("#KODIPROP:", ignoreCase = true) -> {
                    // Form: #KODIPROP:key=value
                    val payload = line.substringAfter(":").trim()
                    val equals = payload.indexOf('=')
                    // Requiring equals > 0 skips payloads without '=' or with an empty key; a
                    // repeated key overwrites the earlier value.
                    if (equals > 0) {
                        pendingProperties[payload.substring(0, equals).trim()] =
                            payload.substring(equals + 1).trim()
                    }
                }

                // Any other directive or comment line is ignored.
                line.startsWith("#") -> Unit

                (line.contains("://") || line.startsWith("/")) && channels.size < MAX_CHANNELS -> {
                    val fallbackName = line.substringAfterLast('/').substringBefore('?').ifBlank { "Sender" }
                    val name = pending?.name?.ifBlank { null } ?: fallbackName
                    // Group falls back from the pending info to the latest #EXTGRP value, then to
                    // "Ohne Kategorie".
                    val group = pending?.group?.ifBlank { null } ?: pendingGroup.ifBlank { "Ohne Kategorie" }
                    val channel = Channel(
                        name = name,
                        url = line,
                        logo = pending?.logo,
                        group = group,
                        tvgId = pending?.tvgId,
                        kind = inferKind(name, group, line),
                        drm = DrmProperties.drmFrom(pendingProperties)
                    )
                    // A duplicate URL is dropped, yet its pending info and properties are still
                    // cleared below.
                    channels.putIfAbsent(channel.url, channel)
                    pending = null
                    // pendingGroup is not reset here, so an #EXTGRP applies to all following
                    // entries until replaced.
                    pendingProperties.clear()
                }
            }
        }

        return channels.values.toList()
    }

    /** Best-effort split of a flat playlist into live, movies and series by marker and URL. */
    private fun inferKind(name: String, group: String, url: String): MediaKind {
        // Series keywords are checked before movie keywords, so name "Staffel 1" in group "Filme"
        // yields SERIES.
        val marker = "$name $group".lowercase(Locale.ROOT)
        val path = url.lowercase(Locale.ROOT)
        if (
            marker.contains("serie") || marker.contains("series") || marker.contains("episode") ||
            marker.contains("staffel") || path.contains("/series/") || path.contains("/serie/")
        ) return MediaKind.SERIES
        if (
            marker.contains("film") || marker.contains("movie") || marker.contains("kino") ||
            marker.contains("vod") || marker.contains("doku") || marker.contains("documentary") ||
            path.contains("/movie/") || path.endsWith(".mp4") || path.endsWith(".mkv") ||
            path.endsWith(".avi") || path.endsWith(".webm")
        ) return MediaKind.MOVIE
        return MediaKind.LIVE
    }

    /**
     * Metadata from the latest #EXTINF, held until the next stream line consumes it.
     */
    private data class PendingInfo(
        val name: String,
        val logo: String?,
        val group: String,
        val tvgId: String?
    )
}
