package de.jalnonor.app.ui

import androidx.compose.runtime.Composer

import de.jalnonor.app.AppUiState

/**
 * Captures the home screen's state and callbacks for a composable call that takes only Composer
 * and Int.
 */
internal class HomeScreenLambda26(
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
) : Function2<Composer, Int, Unit> {
  override fun invoke(p1: Composer, p2: Int) {
    // Composer and its Int go last. limit, count and page are all Int, so a swap would still
    // compile.
    homeScreenContent(state, onQueryChange, onFilterChange, onAddPlaylist, onOpenGuide,
        onOpenSettings, onOpenWebsite, hasEpg, onLoadDemo, isReady, isFiltered, onClearFilters,
        onRefresh, query, onReset, limit, count, page, p1, p2)
  }
}
