/*
 * Parsed channel list, with an optional source URL, label and update time.
 */
package de.jalnonor.app.data

import de.jalnonor.app.model.Channel

data class StoredPlaylist(
    val channels: List<Channel>,
    val sourceUrl: String?,
    val sourceLabel: String?,
    val updatedAt: Long?,
)
