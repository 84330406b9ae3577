/*
 * Holds a playlist URL with an optional last-update timestamp string.
 */
package de.jalnonor.app.data

data class ManagedPlaylist(
    val url: String,
    val updatedAt: String?
)
