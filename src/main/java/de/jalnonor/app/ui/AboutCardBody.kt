/*
 * Draws the about card's content: an intro text, a row of three link buttons and a note on what
 * data stays local and what is sent. Each button passes a path ("/", "/privacy" or "/imprint") to
 * onOpenWebsite. The caller decides how a path becomes a page. The class holds nothing but that
 * callback.
 */
package de.jalnonor.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalnonor.app.ui.theme.muted

/**
 * Body of the About card, drawn in the card's column.
 */
internal class AboutCardBody(
    private val onOpenWebsite: (String) -> Unit,
) {
    /**
     * Composable entry point; callers construct the body and call it with their column scope, as
     * AboutCardItem does.
     */
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        Text("JalnoNor ist ein technischer IPTV-Player für Fire TV, Android TV, Smartphones und Tablets. Die App stellt keine Sender, Filme, Serien oder Playlists bereit.", color = muted, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(12.dp))
        // fillMaxWidth makes the row span the card, and horizontalScroll keeps the three buttons
        // on one line, letting the user scroll them sideways when they are wider than the card.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            SecondaryAction("Website", { onOpenWebsite("/") }, icon = Icons.AutoMirrored.Rounded.OpenInNew)
            SecondaryAction("Datenschutz", { onOpenWebsite("/privacy") })
            SecondaryAction("Impressum", { onOpenWebsite("/imprint") })
        }
        Spacer(Modifier.height(12.dp))
        // The 0.82 alpha dims the note below the intro text's muted colour so it reads as
        // secondary.
        Text("Deine Playlist, das EPG und deine Wiedergabedaten werden lokal in der App gespeichert. Eine vom Administrator zugewiesene M3U-URL wird beim Kontoabruf geladen; Playlist-Inhalte werden nicht zentral gespeichert. Für die Kopplung werden nur Gerätename, Plattform und App-Version an JalnoNor übertragen.", color = muted.copy(alpha = 0.82f), style = MaterialTheme.typography.bodyMedium)
    }

}
