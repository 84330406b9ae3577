/*
 * Draws the home screen as one lazy grid: a full-width search row with a settings button, a link
 * button, then at most sceneCap tiles built by SceneCard, an overflow note and a closing spacer.
 * It keeps no state of its own. The caller supplies the query and the already filtered scene list,
 * and gets every text edit back through onSceneQueryChange, so filtering happens outside these
 * functions. Tapping a tile hands the chosen SceneEntry together with the whole filtered list to
 * onOpenScene.
 */
package de.jalnonor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.jalnonor.app.ui.theme.card
import de.jalnonor.app.ui.theme.coral
import de.jalnonor.app.ui.theme.muted

// Startscreen: Suchfeld oben, darunter ein Grid aus Szenenkacheln.

@Composable
fun HomeScreen(
    filteredScenes: List<SceneEntry>,
    sceneCap: Int,
    sceneQuery: String,
    useSpoofedUserAgent: Boolean,
    modifier: Modifier = Modifier,
    onOpenSettings: () -> Unit,
    onOpenScene: (SceneEntry, List<SceneEntry>) -> Unit,
    onSceneQueryChange: (String) -> Unit,
) {
    // Adaptive columns fit as many columns of at least 260dp as the width allows. For example,
    // about 576dp left after the 12dp side padding, with 12dp gaps, gives two columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 260.dp),
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 12.dp),
        contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // maxLineSpan makes this row take every column, so the search row stays full width
        // whatever the column count.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = sceneQuery,
                    onValueChange = onSceneQueryChange,
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    leadingIcon = { Icon(Icons.Rounded.Search, null, tint = muted) },
                    trailingIcon = {
                        if (sceneQuery.isNotEmpty()) {
                            // The clear button exists only while the query is non-empty. It resets
                            // the query by sending an empty string to the same callback the field
                            // itself uses.
                            IconButton(onClick = { onSceneQueryChange("") }) {
                                Icon(Icons.Rounded.Close, "Suche leeren", tint = muted)
                            }
                        }
                    },
                    placeholder = { Text("Suche in den Szenen...") },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = coral,
                        cursorColor = coral,
                        focusedLabelColor = coral,
                        unfocusedContainerColor = card,
                        focusedContainerColor = card,
                    ),
                )
                IconButton(
                    onClick = onOpenSettings,
                    modifier = Modifier
                        .padding(start = 4.dp)
                        .size(width = 56.dp, height = 56.dp)
                        .clip(CircleShape)
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Settings,
                        contentDescription = "Einstellungen öffnen"
                    )
                }
            }
        }

        // Another full-width row. The UriHandler is read from the composition here and used only
        // inside the click lambda to open the fixed address.
        item(span = { GridItemSpan(maxLineSpan) }) {
            val uriHandler = LocalUriHandler.current
            TextButton(onClick = { uriHandler.openUri("https://jalnonor.org") }) {
                Text("jalnonor.org", color = Color(0xFF7DD3FC), fontSize = 13.sp)
            }
        }

        // Only the first sceneCap entries become tiles, keyed by stableId. Ids must therefore be
        // distinct within that slice, because the grid rejects duplicate keys. The click still
        // passes the full filteredScenes list, not the capped slice.
        items(filteredScenes.take(sceneCap), key = { it.stableId }) { entry ->
            SceneCard(
                entry = entry,
                onClick = { onOpenScene(entry, filteredScenes) },
            )
        }

        // The note appears only when entries were cut off. With sceneCap 50 and 120 filtered
        // scenes it reads 50 of 120 shown.
        if (filteredScenes.size > sceneCap) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Text(
                    text = "${sceneCap} von ${filteredScenes.size} Szenen angezeigt -- Suche oben nutzen, um nach "
            + "anderen zu filtern.",
                    color = muted,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }

        // A full-width spacer adds 8dp after the last row, on top of the 24dp bottom content
        // padding.
        item(span = { GridItemSpan(maxLineSpan) }) { Spacer(Modifier.height(8.dp)) }
    }
}

/** One tile of the scenes grid; stableId keys it in the grid. */
data class SceneEntry(val stableId: String, val title: String)

/**
 * Each tile is a plain text button showing the title; onClick comes from the grid item.
 */
@Composable
fun SceneCard(entry: SceneEntry, onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(entry.title, color = muted) }
}
