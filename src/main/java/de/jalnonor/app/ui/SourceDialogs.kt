/*
 * Builds the two add-source dialogs, one for M3U playlists and one for XMLTV guides. Each is a
 * thin wrapper that passes only its title and field label to one shared private dialog. The shared
 * dialog keeps the typed address itself and passes it trimmed to onAddUrl. File picking and
 * dismissal are left to the caller's callbacks. The caller owns the loading flag and must clear it
 * before another attempt can start.
 */
package de.jalnonor.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalnonor.app.ui.theme.Panel

@Composable
fun AddPlaylistDialog(loading: Boolean, onDismiss: () -> Unit, onAddUrl: (String) -> Unit, onChooseFile: () -> Unit) =
    SourceDialog("Playlist hinzufügen", "M3U-Adresse", loading, onDismiss, onAddUrl, onChooseFile)

@Composable
fun AddEpgDialog(loading: Boolean, onDismiss: () -> Unit, onAddUrl: (String) -> Unit, onChooseFile: () -> Unit) =
    SourceDialog("XMLTV hinzufügen", "XMLTV-Adresse", loading, onDismiss, onAddUrl, onChooseFile)

@Composable
private fun SourceDialog(
    title: String,
    fieldLabel: String,
    loading: Boolean,
    onDismiss: () -> Unit,
    onAddUrl: (String) -> Unit,
    onChooseFile: () -> Unit,
) {
    // rememberSaveable keeps a half-typed address across configuration changes, and the field
    // starts empty when the dialog first enters composition.
    var url by rememberSaveable { mutableStateOf("") }
    // Confirm is enabled only when loading is false and the address has a non-blank character. The
    // address is sent trimmed, so "  x " arrives as "x".
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                OutlinedTextField(
                    value = url,
                    onValueChange = { url = it },
                    label = { Text(fieldLabel) },
                    placeholder = { Text("https://…") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                // While loading is true, the file button is disabled just like confirm, so neither
                // path can start a second load.
                TextButton(onClick = onChooseFile, enabled = !loading) { Text("Datei auswählen") }
                if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        },
        confirmButton = {
            TextButton(onClick = { onAddUrl(url.trim()) }, enabled = !loading && url.isNotBlank()) { Text("Hinzufügen") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Abbrechen") } },
        containerColor = Panel,
    )
}
