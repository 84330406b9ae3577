package de.jalnonor.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester

/**
 * Grid item body that shows EmptyLibrary with the focus requester and both callbacks it was built
 * with.
 */
internal class HomeScreenEmptyLibraryItem(
  private val focusRequester: FocusRequester,
  private val onAddPlaylist: () -> Unit,
  private val onLoadDemo: () -> Unit) : Function3<LazyGridItemScope, Composer, Int, Unit> {
  override fun invoke(
    p1: LazyGridItemScope,
    p2: Composer,
    p3: Int) {
    EmptyLibrary(focusRequester, onAddPlaylist, onLoadDemo)
  }
}
