/*
 * Puts the about body inside a SettingsCard with a fixed title and version subtitle, as one
 * lazy-list item, passing onOpenWebsite straight through.
 */
package de.jalnonor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AboutCardItem(
    private val onOpenWebsite: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        SettingsCard("Über JalnoNor", "Version 1.6.0") { AboutCardBody(onOpenWebsite)(this) }
    }

}
