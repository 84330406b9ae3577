/*
 * Bundles the home screen's values, callbacks and mutable states into one object that implements
 * Function1 over LazyGridScope, so it can serve as the content lambda of a lazy grid. Invoking it
 * passes every captured value to homeScreenGridContent, with the scope as the last argument.
 */
package de.jalnonor.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import de.jalnonor.app.AppUiState
import de.jalnonor.app.model.Channel

internal class HomeScreenGridContent(
    private val query: String,
    private val hasEpg: Boolean,
    private val state: AppUiState,
    private val isFiltered: Boolean,
    private val channels: List<Channel>,
    private val filteredChannels: List<Channel>,
    private val isReady: Boolean,
    private val onAddPlaylist: () -> Unit,
    private val onOpenGuide: () -> Unit,
    private val onOpenSettings: () -> Unit,
    private val onLoadDemo: () -> Unit,
    private val onOpenWebsite: () -> Unit,
    private val onReset: () -> Unit,
    private val focusRequester: FocusRequester,
    private val onClearFilters: () -> Unit,
    private val onRefresh: () -> Unit,
    private val onPlay: (Channel) -> Unit,
    private val queryState: MutableState<String>,
    private val filterState: MutableState<String>,
    private val onToggleFavorite: (Channel) -> Unit,
    private val visibleLimitState: MutableState<Int>,
    private val lowSpecMode: Boolean
) : Function1<LazyGridScope, Unit> {
  override fun invoke(scope: LazyGridScope) {
    // Arguments are matched by position, and many share a type: there are eight () -> Unit
    // callbacks and two MutableState<String> values, so swapping two would still compile. Keep
    // this order in step with the parameters of homeScreenGridContent.
    homeScreenGridContent(query, hasEpg, state, isFiltered, channels,
        filteredChannels, isReady, onAddPlaylist, onOpenGuide, onOpenSettings, onLoadDemo,
        onOpenWebsite, onReset, focusRequester, onClearFilters, onRefresh, onPlay, queryState,
        filterState, onToggleFavorite, visibleLimitState, lowSpecMode, scope)
  }
}
