/*
 * Runs M3uParser on the text and returns a failed Result when parsing throws.
 */
package de.jalnonor.app

import de.jalnonor.app.data.M3uParser
import de.jalnonor.app.model.Channel

internal suspend fun parsePlaylist(content: String): Result<List<Channel>> = runCatching {
    M3uParser.parse(content)
}
