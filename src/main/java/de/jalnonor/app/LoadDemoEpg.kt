/*
 * Loads the stored EPG from model.epgRepository without fetching or parsing anything.
 */
package de.jalnonor.app

import de.jalnonor.app.data.StoredEpg

internal suspend fun loadDemoEpg(model: MainViewModel): StoredEpg {
    return model.epgRepository.load()
}
