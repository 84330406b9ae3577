/*
 * Wraps the exit-demo callback in a HomeScreenItem so that the home grid can show DemoBanner as
 * one of its items.
 */
package de.jalnonor.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/**
 * Closure implementation of [HomeScreenItem] delegating to [DemoBanner].
 */
class DemoBannerItem(
    private val onExitDemo: () -> Unit,
) : HomeScreenItem {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
    ) {
        DemoBanner(onExitDemo = onExitDemo)
    }
}
