package de.jalnonor.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import de.jalnonor.app.AppUiState

/**
 * Captures the home screen's state and callbacks for the grid item that shows the library status.
 */
internal class HomeScreenStatusItem(
    private val state: AppUiState,
    private val onQueryChange: (String) -> Unit,
    private val onFilterChange: (String) -> Unit,
    private val onAddPlaylist: () -> Unit,
    private val onOpenGuide: () -> Unit,
    private val onOpenSettings: () -> Unit,
    private val onOpenWebsite: () -> Unit,
    private val hasEpg: Boolean,
    private val onLoadDemo: () -> Unit,
    private val isReady: Boolean,
    private val isFiltered: Boolean,
    private val onClearFilters: () -> Unit,
    private val onRefresh: () -> Unit,
    private val query: String,
    private val onReset: () -> Unit,
    private val limit: Int,
    private val count: Int,
    private val page: Int
) : HomeScreenItem {
  @Composable
  override fun invoke(scope: LazyGridItemScope) {
    // limit, count and page are all Int, so a swap would still compile.
    homeScreenStatus(state, onQueryChange, onFilterChange, onAddPlaylist, onOpenGuide,
        onOpenSettings, onOpenWebsite, hasEpg, onLoadDemo, isReady, isFiltered, onClearFilters,
        onRefresh, query, onReset, limit, count, page)
  }
}
