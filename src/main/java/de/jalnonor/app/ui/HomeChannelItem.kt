package de.jalnonor.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import de.jalnonor.app.AppUiState
import de.jalnonor.app.model.Channel

/**
 * Grid item content for the channel at a given index, delegating to [ChannelCard].
 */
class HomeChannelItem(
    private val items: List<Channel>,
    private val state: AppUiState,
    private val onPlay: (Channel) -> Unit,
    private val onToggleFavorite: (Channel) -> Unit,
    private val lowSpecMode: Boolean,
) {
    @Composable
    fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val channel = items[index]
        // Favourite status is matched by channel URL. Remembered actions keep one instance per
        // callback and channel, so recomposition does not hand ChannelCard a new lambda each time.
        ChannelCard(
            channel = channel,
            isFavorite = state.favorites.contains(channel.url),
            onPlay = remember(onPlay, channel) { HomeScreenPlayAction(onPlay, channel) },
            onToggleFavorite = remember(onToggleFavorite, channel) { HomeScreenToggleFavoriteAction(onToggleFavorite, channel) },
            lowSpecMode = lowSpecMode,
        )
    }
}
