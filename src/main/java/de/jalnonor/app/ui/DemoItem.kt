/*
 * Puts the demo card content into a settings card for a lazy list item and passes demoMode and
 * both callbacks through unchanged; here only the subtitle depends on demoMode.
 */
package de.jalnonor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.DemoItem(
    demoMode: Boolean,
    onRemoveDemo: () -> Unit,
    onLoadDemo: () -> Unit,
) {
    SettingsCard(
        title = "Demo-Modus",
        subtitle = if (demoMode) "Demo-Inhalte sind geladen" else "App ohne Konto und ohne eigene Playlist testen",
    ) {
        DemoCardContent(
            demoMode = demoMode,
            onRemoveDemo = onRemoveDemo,
            onLoadDemo = onLoadDemo,
        )
    }
}
