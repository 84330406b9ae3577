/*
 * Grid item that composes FeaturedCard for the first channel of the app state, passing the
 * captured focus requester and play callback. It needs a non-empty channel list, because first()
 * throws when the list is empty.
 */
package de.jalnonor.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

import de.jalnonor.app.AppUiState
import de.jalnonor.app.model.Channel

internal class HomeScreenFeaturedItem(
  private val state: AppUiState,
  private val focusRequester: FocusRequester,
  private val onPlay: (Channel) -> Unit) : HomeScreenItem {
  @Composable
  override fun invoke(
    scope: LazyGridItemScope) {
    FeaturedCard(state.channels.first(), focusRequester, onPlay)
  }
}
