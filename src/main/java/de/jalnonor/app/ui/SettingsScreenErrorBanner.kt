/*
 * Places the shared ErrorBanner as a settings list item, passing the state's error and dismiss
 * callback through unchanged.
 */
package de.jalnonor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.jalnonor.app.AppUiState

@Composable
internal fun LazyItemScope.SettingsScreenErrorBanner(
    state: AppUiState,
    onDismissError: () -> Unit,
) {
    ErrorBanner(state.error, onDismissError)
}
