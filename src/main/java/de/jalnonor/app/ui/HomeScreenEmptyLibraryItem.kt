/*
 * Grid item shown when the library is empty. It composes EmptyLibrary with the captured focus
 * requester and the add-playlist and demo-loading callbacks, and it does not use the item scope.
 */
package de.jalnonor.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

internal class HomeScreenEmptyLibraryItem(
  private val focusRequester: FocusRequester,
  private val onAddPlaylist: () -> Unit,
  private val onLoadDemo: () -> Unit) : HomeScreenItem {
  @Composable
  override fun invoke(
    scope: LazyGridItemScope) {
    EmptyLibrary(focusRequester, onAddPlaylist, onLoadDemo)
  }
}
