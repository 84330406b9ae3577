/*
 * Shows the update card as one settings-list item. The subtitle is picked from the UpdateUiState
 * in the same priority order the body uses. It reads updateState.available once and hands that
 * value to both the subtitle and UpdateCardBody.
 */
package de.jalnonor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.jalnonor.app.UpdateUiState

/**
 * The update card as one item of the settings list; UpdateCardBody draws its body.
 */
internal class UpdateCardItem(
    private val updateState: UpdateUiState,
    private val onInstallUpdate: () -> Unit,
    private val onDownloadUpdate: () -> Unit,
    private val onDismissUpdateError: () -> Unit,
    private val onCheckUpdate: () -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        val info = updateState.available
        SettingsCard(
            "App-Update",
            when {
                updateState.downloadPercent != null -> "Update wird heruntergeladen"
                updateState.readyToInstall -> "Bereit zur Installation"
                info != null -> "Version ${info.version} ist verfügbar"
                updateState.checking -> "Suche nach Updates …"
                updateState.checked -> "Du verwendest die neueste Version."
                else -> "Prüft beim Start, ob eine neue Sideload-Version bereitliegt."
            },
        ) { UpdateCardBody(updateState, onInstallUpdate, info, onDownloadUpdate, onDismissUpdateError, onCheckUpdate)(this) }
    }

}
