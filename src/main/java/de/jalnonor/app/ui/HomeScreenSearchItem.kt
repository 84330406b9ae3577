/*
 * Grid item that composes SearchAndFilters. It reads the query and filter through homeScreenQuery
 * and homeScreenFilter, and writes edits back through the matching setters on the same two states.
 */
package de.jalnonor.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class HomeScreenSearchItem(
  private val queryState: MutableState<String>,
  private val filterState: MutableState<String>) : HomeScreenItem {
  @Composable
  override fun invoke(
    scope: LazyGridItemScope) {
    SearchAndFilters(homeScreenQuery(queryState), { setHomeScreenQuery(queryState,
        it) }, homeScreenFilter(filterState), { setHomeScreenFilter(filterState, it) })
  }
}
