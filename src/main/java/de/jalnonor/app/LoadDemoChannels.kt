/*
 * Runs M3uParser on the bundled demo playlist and returns an empty list if parsing throws.
 */
package de.jalnonor.app

import de.jalnonor.app.data.DemoLibrary
import de.jalnonor.app.data.M3uParser
import de.jalnonor.app.model.Channel

internal suspend fun loadDemoChannels(): List<Channel> = runCatching {
    M3uParser.parse(DemoLibrary.playlist)
}.getOrDefault(emptyList())
