/*
 * Renders the update card's body from an UpdateUiState and an optional AppUpdateInfo. At most one
 * stage is drawn, in priority order: download progress, an install button, or an offer for an
 * available version. An error line with a dismiss button, and a check button, may follow it. The
 * body holds no state of its own; every action only calls the matching callback passed in.
 */
package de.jalnonor.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import de.jalnonor.app.UpdateUiState
import de.jalnonor.app.data.AppUpdateInfo
import de.jalnonor.app.ui.theme.cyan
import de.jalnonor.app.ui.theme.foreground
import de.jalnonor.app.ui.theme.line
import de.jalnonor.app.ui.theme.muted
import de.jalnonor.app.ui.theme.rose

/**
 * Body of the update card, drawn in the card's column.
 */
internal class UpdateCardBody(
    private val updateState: UpdateUiState,
    private val onInstallUpdate: () -> Unit,
    private val info: AppUpdateInfo?,
    private val onDownloadUpdate: () -> Unit,
    private val onDismissUpdateError: () -> Unit,
    private val onCheckUpdate: () -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        Text("Direkte APK-Version 1.6.0 (13). Updates kommen von updates.example, werden vor der Installation gegen ihre SHA-256-Prüfsumme geprüft und nie still installiert.", color = muted, style = MaterialTheme.typography.bodyMedium)
        // `when` takes the first true branch, so a running download hides the install button and
        // the offer even if they are also set. For example, downloadPercent = 40 with info present
        // shows only the bar and "40 % geladen …". If no branch holds, no stage is drawn.
        when {
            updateState.downloadPercent != null -> {
                Spacer(Modifier.height(12.dp))
                // This overload takes no progress value, so the bar animates indeterminately and
                // the percentage appears only in the text below. A 99 dp corner radius exceeds
                // half the bar's height, which rounds both ends fully.
                LinearProgressIndicator(Modifier.fillMaxWidth().clip(RoundedCornerShape(99.dp)), color = cyan, trackColor = line)
                Spacer(Modifier.height(8.dp))
                Text("${updateState.downloadPercent} % geladen …", color = muted, style = MaterialTheme.typography.bodyMedium)
            }
            updateState.readyToInstall -> {
                Spacer(Modifier.height(12.dp))
                PrimaryAction("Installation öffnen", onInstallUpdate, Modifier.fillMaxWidth(), icon = Icons.Rounded.Check)
                Spacer(Modifier.height(4.dp))
                Text("Android fragt vor der Installation noch einmal nach. Die App wird dabei aktualisiert; Playlist und Einstellungen bleiben erhalten.", color = muted, style = MaterialTheme.typography.bodySmall)
            }
            info != null -> {
                Spacer(Modifier.height(12.dp))
                Text("Neu: ${info.version} (Build ${info.versionCode}) · ${info.sizeLabel}", color = foreground, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(10.dp))
                PrimaryAction("Update herunterladen", onDownloadUpdate, Modifier.fillMaxWidth(), icon = Icons.Rounded.Download)
            }
        }
        // The error is checked separately from the stage, so it can appear under the progress bar,
        // the install button or the offer alike.
        if (updateState.error != null) {
            Spacer(Modifier.height(10.dp))
            Text(updateState.error!!, color = rose, style = MaterialTheme.typography.bodyMedium)
            TextButton(onDismissUpdateError) { Text("Verstanden") }
        }
        // The check button is hidden in exactly the two states that take priority in the `when`
        // above. It stays visible next to an offer or an error, and it is passed enabled = false
        // while a check is running.
        if (updateState.downloadPercent == null && !updateState.readyToInstall) {
            Spacer(Modifier.height(10.dp))
            SecondaryAction(
                text = if (updateState.checking) "Suche läuft …" else "Nach Updates suchen",
                onClick = onCheckUpdate,
                icon = Icons.Rounded.Refresh,
                enabled = !updateState.checking,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }

}
