package de.jalnonor.app

import de.jalnonor.app.data.StoredPlaylist
import de.jalnonor.app.model.Channel

/**
 * Speichert eine importierte Playliste lokal und lädt sie anschließend neu.
 */
internal suspend fun saveAndLoadPlaylist(
    model: MainViewModel,
    channels: List<Channel>,
    sourceUrl: String?,
    sourceLabel: String,
): StoredPlaylist {
    model.repository.savePlaylist(channels, sourceUrl, sourceLabel)
    // Callers get the stored state as read back, not the channels passed in.
    return model.repository.loadPlaylist()
}
