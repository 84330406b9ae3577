/*
 * Adds a playback settings card to a lazy list whose button clears saved playback progress and
 * then shows a confirmation line. The caller owns the cleared flag as MutableState, so the
 * confirmation lasts across recompositions until the caller resets it.
 */
package de.jalnonor.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalnonor.app.ui.theme.cyan

@Composable
internal fun LazyItemScope.ProgressSettingsItem(
    onClearProgress: () -> Unit,
    progressCleared: MutableState<Boolean>,
) {
    SettingsCard(
        title = "Wiedergabe",
        subtitle = "Fortschritt wird nur für Filme und Serien auf diesem Gerät gespeichert.",
        content = {
            val onClearProgressClick = remember(onClearProgress) {
                {
                    // The clear callback runs before the flag is set, so if onClearProgress
                    // throws, the flag stays unchanged and no confirmation appears.
                    onClearProgress()
                    progressCleared.value = true
                }
            }
            SecondaryAction(
                text = "Wiedergabefortschritt löschen",
                onClick = onClearProgressClick,
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.Rounded.Delete,
            )
            if (progressCleared.value) {
                // The spacer and message exist only while the flag is true, so the card grows by
                // them once progress is cleared.
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "Der gespeicherte Wiedergabefortschritt wurde gelöscht.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = cyan,
                )
            }
        },
    )
}
