/*
 * Puts the playlist card content into a settings card whose subtitle reflects the playlist's
 * origin. It passes the state, both callbacks and the confirmation flag through unchanged.
 */
package de.jalnonor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.jalnonor.app.AppUiState

@Composable
internal fun LazyItemScope.PlaylistItem(
    state: AppUiState,
    onRefreshPlaylist: () -> Unit,
    onAddPlaylist: () -> Unit,
    showRemoveConfirmation: MutableState<Boolean>,
) {
    SettingsCard(
        title = "Playlist",
        subtitle = when {
            state.managedPlaylist -> "Vom Administrator verwaltet"
            state.sourceLabel != null -> state.sourceLabel
            else -> "Noch keine Playlist eingerichtet"
        },
    ) {
        PlaylistCardContent(
            state = state,
            onRefreshPlaylist = onRefreshPlaylist,
            onAddPlaylist = onAddPlaylist,
            showRemoveConfirmation = showRemoveConfirmation,
        )
    }
}
