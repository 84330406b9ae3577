/*
 * Adds a settings card to a lazy list with the low-spec mode controls, passing the current flag
 * and its change callback unchanged to LowSpecCardContent.
 */
package de.jalnonor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.LowSpecSettingsItem(
    lowSpecMode: Boolean,
    onLowSpecModeChange: (Boolean) -> Unit,
) {
    SettingsCard(
        title = "Leistung & Cache",
        subtitle = "Für langsame Fire-TV- und Android-TV-Geräte",
        content = {
            LowSpecCardContent(
                lowSpecMode = lowSpecMode,
                onLowSpecModeChange = onLowSpecModeChange,
            )
        },
    )
}
