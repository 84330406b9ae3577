/*
 * Stores the demo channels and programmes without a source URL, then reads the playlist back from
 * the repository, so callers get what was stored.
 */
package de.jalnonor.app

import de.jalnonor.app.data.DemoLibrary
import de.jalnonor.app.data.StoredPlaylist
import de.jalnonor.app.model.Channel
import de.jalnonor.app.model.EpgProgramme

internal suspend fun saveAndLoadDemoPlaylist(
    model: MainViewModel,
    channels: List<Channel>,
    programmes: List<EpgProgramme>,
): StoredPlaylist {
    model.repository.savePlaylist(channels, null, DemoLibrary.SOURCE_LABEL)
    model.epgRepository.save(programmes, null)
    return model.repository.loadPlaylist()
}
