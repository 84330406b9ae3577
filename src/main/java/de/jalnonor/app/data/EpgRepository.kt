/*
 * Stores the TV guide in the private SharedPreferences file "jalnonor_epg". `save` serialises
 * every programme into one JSON string and writes it together with the source URL and the current
 * time in a single edit. `load` parses the string back, drops unusable entries, and falls back to
 * an empty list if parsing throws. `clear` removes every key in the file.
 */
package de.jalnonor.app.data

import android.content.Context

import de.jalnonor.app.model.EpgProgramme

import org.json.JSONArray
import org.json.JSONObject

/** TV-Guide-Speicher auf dem Gerät. Die Programme liegen als JSON-Array vor. */
class EpgRepository(context: Context) {
    private val preferences =
        context.applicationContext.getSharedPreferences("jalnonor_epg", Context.MODE_PRIVATE)

    fun load(): StoredEpg {
        val programmes = runCatching {
            // A missing key, meaning nothing was saved yet or the file was cleared, gives an empty
            // list.
            val raw = preferences.getString(KEY_PROGRAMMES, null) ?: return@runCatching emptyList()
            val array = JSONArray(raw)
            // Entries that are not objects, or that lack a non-blank title or channelId, become
            // null and are filtered out. Missing start or stop times read as 0, and a blank
            // channel name falls back to the channelId.
            List(array.length()) { index ->
                val item = array.optJSONObject(index) ?: return@List null
                val title = item.optString("title").takeIf(String::isNotBlank) ?: return@List null
                val channelId = item.optString("channelId").takeIf(String::isNotBlank) ?: return@List null
                EpgProgramme(
                    channelId = channelId,
                    channelName = item.optString("channelName").ifBlank { channelId },
                    startMs = item.optLong("startMs"),
                    stopMs = item.optLong("stopMs"),
                    title = title,
                    description = item.optString("description").takeIf(String::isNotBlank),
                )
            }.filterNotNull()
        }.getOrDefault(emptyList())

        // An `updatedAt` of 0 means `save` never ran, so it is reported as null.
        return StoredEpg(
            programmes = programmes,
            sourceUrl = preferences.getString(KEY_SOURCE_URL, null),
            updatedAt = preferences.getLong(KEY_UPDATED_AT, 0L).takeIf { it > 0L },
        )
    }

    fun save(programmes: List<EpgProgramme>, sourceUrl: String?) {
        val array = JSONArray()
        programmes.forEach { programme ->
            array.put(
                JSONObject().apply {
                    put("channelId", programme.channelId)
                    put("channelName", programme.channelName)
                    put("startMs", programme.startMs)
                    put("stopMs", programme.stopMs)
                    put("title", programme.title)
                    // A null description is stored as an empty string, and `load` turns blank back
                    // into null, so null round-trips.
                    put("description", programme.description ?: "")
                },
            )
        }
        // All three keys go into one edit, and `apply` writes asynchronously, so a `load` in the
        // same process still sees the new values.
        preferences.edit()
            .putString(KEY_PROGRAMMES, array.toString())
            .putString(KEY_SOURCE_URL, sourceUrl)
            .putLong(KEY_UPDATED_AT, System.currentTimeMillis())
            .apply()
    }

    fun clear() {
        // This wipes the source URL and timestamp too, so a following `load` returns no
        // programmes, no URL and a null `updatedAt`.
        preferences.edit().clear().apply()
    }

    private companion object {
        const val KEY_PROGRAMMES = "programmes_json"
        const val KEY_SOURCE_URL = "source_url"
        const val KEY_UPDATED_AT = "updated_at"
    }
}
