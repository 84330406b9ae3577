/*
 * Wraps an update version string and an open-update callback in a HomeScreenItem that shows
 * UpdateBanner in the home grid.
 */
package de.jalnonor.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/**
 * Closure implementation of [HomeScreenItem] delegating to [UpdateBanner].
 */
class UpdateBannerItem(
    private val updateVersion: String,
    private val onOpenUpdate: () -> Unit,
) : HomeScreenItem {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
    ) {
        // Both values are passed through unchanged.
        UpdateBanner(
            updateVersion = updateVersion,
            onOpenUpdate = onOpenUpdate,
        )
    }
}
