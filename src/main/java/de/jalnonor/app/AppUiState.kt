package de.jalnonor.app

import de.jalnonor.app.model.Channel

/**
 * With all defaults, AppUiState() holds no channels or favorites, no source and nothing loading.
 */
data class AppUiState(
    val channels: List<Channel> = emptyList(),
    val favorites: Set<String> = emptySet(),
    val loading: Boolean = false,
    val error: String? = null,
    val sourceUrl: String? = null,
    val sourceLabel: String? = null,
    val updatedAt: Long? = null,
    val managedPlaylist: Boolean = false,
    val demoMode: Boolean = false
)
