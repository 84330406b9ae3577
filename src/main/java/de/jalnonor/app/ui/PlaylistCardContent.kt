/*
 * Shows the playlist's status and the actions allowed for it, all taken from fields of AppUiState.
 * The entry count and last-update time come first. After them come notes and buttons chosen by
 * three conditions: whether the playlist is managed, whether a source URL exists, and whether any
 * channels are loaded. Removal calls no callback. It only sets the caller-owned
 * showRemoveConfirmation flag to true, and the caller decides what follows.
 */
package de.jalnonor.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalnonor.app.AppUiState
import de.jalnonor.app.ui.theme.cyan
import de.jalnonor.app.ui.theme.foreground
import de.jalnonor.app.ui.theme.muted

@Composable
internal fun ColumnScope.PlaylistCardContent(
    state: AppUiState,
    onRefreshPlaylist: () -> Unit,
    onAddPlaylist: () -> Unit,
    showRemoveConfirmation: MutableState<Boolean>,
) {
    Text("${state.channels.size} Einträge", color = foreground, style = MaterialTheme.typography.bodyLarge)
    Text(
        "Zuletzt aktualisiert: ${formatUpdatedAt(state.updatedAt)}",
        color = muted,
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(5.dp))
    Text(
        "Lokal zwischengespeichert – steht beim nächsten Start sofort bereit.",
        color = cyan,
        style = MaterialTheme.typography.bodyMedium,
    )
    if (state.managedPlaylist) {
        Spacer(Modifier.height(6.dp))
        Text(
            "Diese M3U-URL wird vom JalnoNor-Admin verwaltet und beim Kontoabruf automatisch geladen.",
            color = cyan,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // Refresh is offered only when a source URL is known. With no URL but loaded channels, a hint
    // about re-selecting the file appears instead. With neither, nothing is shown here.
    if (state.sourceUrl != null) {
        Spacer(Modifier.height(14.dp))
        // While state.loading is true the button is disabled and relabelled, so a second refresh
        // can't be started during one in progress.
        SecondaryAction(
            text = if (state.loading) "Wird aktualisiert …" else "Playlist aktualisieren",
            icon = Icons.Rounded.Refresh,
            enabled = !state.loading,
            onClick = onRefreshPlaylist,
            modifier = Modifier.fillMaxWidth(),
        )
    } else if (state.channels.isNotEmpty()) {
        Spacer(Modifier.height(8.dp))
        Text(
            "Bei einer importierten Datei wählst du die Datei zum Aktualisieren erneut aus.",
            color = muted,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // A managed playlist hides both add and remove. For example, managed with 20 channels and a
    // URL leaves only the refresh button.
    if (!state.managedPlaylist) {
        Spacer(Modifier.height(9.dp))
        // The label changes with the channel count: an empty list reads as a first add, and a
        // non-empty one as adding another.
        PrimaryAction(
            text = if (state.channels.isEmpty()) "Playlist hinzufügen" else "Andere Playlist hinzufügen",
            icon = Icons.Rounded.Add,
            onClick = onAddPlaylist,
            modifier = Modifier.fillMaxWidth(),
        )
    }
    if (state.channels.isNotEmpty() && !state.managedPlaylist) {
        Spacer(Modifier.height(9.dp))
        // This only flips the shared flag to true; nothing is removed here.
        SecondaryAction(
            text = "Playlist entfernen",
            icon = Icons.Rounded.Delete,
            destructive = true,
            onClick = { showRemoveConfirmation.value = true },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
