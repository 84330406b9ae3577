/*
 * Grid item that holds only the website callback and passes it to Footer by name; it does not use
 * the grid item scope.
 */
package de.jalnonor.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/**
 * Closure implementation of [HomeScreenItem] rendering the [Footer].
 */
class HomeScreenFooterItem(
    private val onOpenWebsite: () -> Unit,
) : HomeScreenItem {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
    ) {
        Footer(onOpenWebsite = onOpenWebsite)
    }
}
