/*
 * Playback position and duration for one URL, with an optional update stamp.
 */
package de.jalnonor.app.data

data class WatchProgressItem(
    val url: String,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: String?,
)
