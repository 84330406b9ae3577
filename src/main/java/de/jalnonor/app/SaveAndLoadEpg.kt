/*
 * Saves the programmes with their source URL, then reloads them, so the returned StoredEpg matches
 * what the repository kept.
 */
package de.jalnonor.app

import de.jalnonor.app.data.StoredEpg
import de.jalnonor.app.model.EpgProgramme

internal suspend fun saveAndLoadEpg(
    model: MainViewModel,
    programmes: List<EpgProgramme>,
    sourceUrl: String?,
): StoredEpg {
    model.epgRepository.save(programmes, sourceUrl)
    return model.epgRepository.load()
}
