/*
 * Grid item for the header. It composes AppHeader with the source label from the app state, the
 * hasEpg flag, and the add-playlist, guide and settings callbacks.
 */
package de.jalnonor.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import de.jalnonor.app.AppUiState

internal class HomeScreenHeaderItem(
  private val state: AppUiState,
  private val hasEpg: Boolean,
  private val onAddPlaylist: () -> Unit,
  private val onOpenGuide: () -> Unit,
  private val onOpenSettings: () -> Unit) : HomeScreenItem {
  @Composable
  override fun invoke(
    scope: LazyGridItemScope) {
    AppHeader(state.sourceLabel, hasEpg, onAddPlaylist, onOpenGuide, onOpenSettings)
  }
}
