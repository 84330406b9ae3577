/*
 * Renders the body of the demo-mode card as a text and one full-width button, and both depend on
 * the demoMode flag. When demo content is loaded, the text describes the sample entries and the
 * card offers a destructive remove action. Otherwise the text explains what loading would add and
 * the card offers the primary load action. The composable keeps no state of its own, because the
 * caller owns demoMode and both callbacks.
 */
package de.jalnonor.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalnonor.app.ui.theme.muted

@Composable
internal fun ColumnScope.DemoCardContent(
    demoMode: Boolean,
    onRemoveDemo: () -> Unit,
    onLoadDemo: () -> Unit,
) {
    // The same flag picks this text and the button below, so the description always matches the
    // action offered.
    Text(
        text = if (demoMode) {
            "Sechs Beispiel-Einträge mit öffentlichen Teststreams und ein Programmführer mit laufender und folgender Sendung. Keine echten Sender, keine Kontodaten."
        } else {
            "Lädt sechs Beispiel-Einträge mit öffentlichen Teststreams und passende Programmdaten. Gedacht für Store-Tests und zum Ausprobieren ohne eigene Playlist."
        },
        color = muted,
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(12.dp))
    // Each composition wires up only one callback: onRemoveDemo while demoMode is true, and
    // onLoadDemo while it is false.
    if (demoMode) {
        SecondaryAction(
            text = "Demo-Inhalte entfernen",
            icon = Icons.Rounded.Delete,
            destructive = true,
            onClick = onRemoveDemo,
            modifier = Modifier.fillMaxWidth(),
        )
    } else {
        PrimaryAction(
            text = "Demo-Inhalte laden",
            icon = Icons.Rounded.PlayArrow,
            onClick = onLoadDemo,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
