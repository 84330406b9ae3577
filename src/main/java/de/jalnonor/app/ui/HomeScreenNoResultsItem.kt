package de.jalnonor.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Holds the query and filter states so the reset action writes them directly instead of going
 * through callbacks.
 */
internal class HomeScreenNoResultsItem(
  private val queryState: MutableState<String>,
  private val filterState: MutableState<String>) : HomeScreenItem {
  @Composable
  override fun invoke(
    scope: LazyGridItemScope) {
    // Resetting clears the search text and goes back to the default filter.
    NoResults({ setHomeScreenQuery(queryState,""); setHomeScreenFilter(filterState,
        ALL_FILTER) })
  }
}
