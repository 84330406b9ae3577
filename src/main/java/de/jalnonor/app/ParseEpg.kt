/*
 * Runs XmltvParser on the text and returns a failed Result when parsing throws.
 */
package de.jalnonor.app

import de.jalnonor.app.data.XmltvParser
import de.jalnonor.app.model.EpgProgramme

internal suspend fun parseEpg(content: String): Result<List<EpgProgramme>> = runCatching {
    XmltvParser.parse(content)
}
