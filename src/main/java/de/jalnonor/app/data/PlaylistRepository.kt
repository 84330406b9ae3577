/*
 * Persists a channel playlist as one JSON array string in SharedPreferences, together with its
 * source URL, label and save time, a favorites set and per-URL playback positions stored under
 * keys prefixed "progress:". savePlaylist writes the JSON shape that loadPlaylist and readDrm
 * parse back: optional fields are written as empty strings, and loading turns blanks back into
 * null. clearPlaylist also drops favorites but leaves positions, which only clearProgress removes.
 */
package de.jalnonor.app.data

import android.content.Context
import de.jalnonor.app.model.Channel
import de.jalnonor.app.model.ChannelDrm
import de.jalnonor.app.model.DrmScheme
import de.jalnonor.app.model.MediaKind
import org.json.JSONArray
import org.json.JSONObject

class PlaylistRepository(context: Context) {

    private val preferences =
        context.applicationContext.getSharedPreferences("jalnonor", Context.MODE_PRIVATE)

    fun loadPlaylist(): StoredPlaylist {
        // Unreadable stored JSON yields an empty list instead of an exception; the metadata below
        // is still read.
        val channels = runCatching {
            val raw = preferences.getString(KEY_CHANNELS, null) ?: return@runCatching emptyList()
            val json = JSONArray(raw)
            buildList {
                for (index in 0 until json.length()) {
                    val item = json.optJSONObject(index) ?: continue
                    add(
                        Channel(
                            name = item.optString("name").takeIf { it.isNotBlank() } ?: continue,
                            url = item.optString("url").takeIf { it.isNotBlank() } ?: continue,
                            logo = item.optString("logo").takeIf { it.isNotBlank() },
                            group = item.optString("group").ifBlank { "Ohne Kategorie" },
                            tvgId = item.optString("tvgId").takeIf { it.isNotBlank() },
                            kind = runCatching { MediaKind.valueOf(item.optString("kind")) }
                                .getOrDefault(MediaKind.LIVE),
                            drm = readDrm(item.optJSONObject("drm")),
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
        return StoredPlaylist(
            channels = channels,
            sourceUrl = preferences.getString(KEY_SOURCE_URL, null),
            sourceLabel = preferences.getString(KEY_SOURCE_LABEL, null),
            updatedAt = preferences.getLong(KEY_UPDATED_AT, 0L).takeIf { it > 0L },
        )
    }

    fun savePlaylist(
        channels: List<Channel>,
        sourceUrl: String?,
        sourceLabel: String,
    ) {
        val json = JSONArray()
        channels.forEach { channel ->
            json.put(
                JSONObject().apply {
                    put("name", channel.name)
                    put("url", channel.url)
                    // Null logo and tvgId are stored as empty strings; loadPlaylist maps blanks
                    // back to null.
                    put("logo", channel.logo ?: "")
                    put("group", channel.group)
                    put("tvgId", channel.tvgId ?: "")
                    put("kind", channel.kind.name)
                    channel.drm?.let { drm ->
                        put(
                            "drm",
                            JSONObject().apply {
                                // The scheme is stored by its kodiprop name and read back through
                                // DrmScheme.fromKodiprop in readDrm.
                                put("scheme", drm.scheme.kodipropName)
                                put("licenseUrl", drm.licenseUrl)
                                if (drm.headers.isNotEmpty()) {
                                    // Headers are written only when present; readDrm treats a
                                    // missing headers object as an empty map.
                                    put("headers", JSONObject(drm.headers))
                                }
                            },
                        )
                    }
                },
            )
        }
        // One editor writes all four keys together; the timestamp records this save, and apply
        // writes asynchronously.
        preferences.edit()
            .putString(KEY_CHANNELS, json.toString())
            .putString(KEY_SOURCE_URL, sourceUrl)
            .putString(KEY_SOURCE_LABEL, sourceLabel)
            .putLong(KEY_UPDATED_AT, System.currentTimeMillis())
            .apply()
    }

    fun clearPlaylist() {
        preferences.edit()
            .remove(KEY_CHANNELS)
            .remove(KEY_SOURCE_URL)
            .remove(KEY_SOURCE_LABEL)
            .remove(KEY_UPDATED_AT)
            .remove(KEY_FAVORITES)
            .apply()
    }

    /**
     * Returns null for a missing object, an unrecognised scheme or a blank license URL, so the
     * channel loads without DRM rather than being dropped.
     */
    private fun readDrm(json: JSONObject?): ChannelDrm? {
        json ?: return null
        val scheme = DrmScheme.fromKodiprop(json.optString("scheme")) ?: return null
        val licenseUrl = json.optString("licenseUrl").takeIf { it.isNotBlank() } ?: return null
        val headersObj = json.optJSONObject("headers")
        val headers = headersObj?.let { obj ->
            buildMap {
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // optString turns non-string header values into their string form.
                    put(key, obj.optString(key))
                }
            }
        } ?: emptyMap()
        return ChannelDrm(scheme, licenseUrl, headers)
    }

    /**
     * The set is copied because Android does not allow changing the instance returned by
     * getStringSet.
     */
    fun loadFavorites(): Set<String> =
        preferences.getStringSet(KEY_FAVORITES, emptySet())?.toSet() ?: emptySet()

    fun toggleFavorite(url: String): Set<String> {
        val next = loadFavorites().toMutableSet()
        // add returns false when the URL is already a favorite, so that case removes it; the
        // returned set is the new state.
        if (!next.add(url)) next.remove(url)
        preferences.edit().putStringSet(KEY_FAVORITES, next).apply()
        return next
    }

    /**
     * A missing entry reads as 0, meaning playback starts from the beginning.
     */
    fun progressFor(url: String): Long =
        preferences.getLong(progressKey(url), 0L).coerceAtLeast(0L)

    fun saveProgress(url: String, positionMs: Long, durationMs: Long) {
        // Unknown durations and positions under 5 seconds are not saved.
        if (durationMs <= 0L || positionMs < 5_000L) return
        val editor = preferences.edit()
        // Within the last 10 seconds the entry is removed: with duration 600000 ms, position
        // 595000 ms clears it, while 300000 ms is stored.
        if (durationMs > 0L && positionMs >= durationMs - 10_000L) {
            editor.remove(progressKey(url))
        } else {
            editor.putLong(progressKey(url), positionMs)
        }
        editor.apply()
    }

    fun clearProgress() {
        // Progress keys share the file with other settings, so they are found by prefix.
        val keys = preferences.all.keys.filter { it.startsWith(PROGRESS_PREFIX) }
        if (keys.isEmpty()) return
        val editor = preferences.edit()
        keys.forEach { editor.remove(it) }
        editor.apply()
    }

    private fun progressKey(url: String): String = "$PROGRESS_PREFIX$url"

    private companion object {
        const val KEY_CHANNELS = "channels_json"
        const val KEY_SOURCE_URL = "source_url"
        const val KEY_SOURCE_LABEL = "source_label"
        const val KEY_UPDATED_AT = "updated_at"
        const val KEY_FAVORITES = "favorites"
        const val PROGRESS_PREFIX = "progress:"
    }
}
