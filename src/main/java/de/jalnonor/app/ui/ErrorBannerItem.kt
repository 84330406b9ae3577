/*
 * Wraps the UI state and a dismiss callback in a HomeScreenItem that shows ErrorBanner in the home
 * grid.
 */
package de.jalnonor.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.jalnonor.app.AppUiState

/**
 * Closure implementation of [HomeScreenItem] delegating to [ErrorBanner].
 */
class ErrorBannerItem(
    private val state: AppUiState,
    private val onDismissError: () -> Unit,
) : HomeScreenItem {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
    ) {
        // Reads the message from the held state each time invoke runs, and gives the banner 4 dp
        // of top padding.
        ErrorBanner(
            message = state.error,
            onDismiss = onDismissError,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}
