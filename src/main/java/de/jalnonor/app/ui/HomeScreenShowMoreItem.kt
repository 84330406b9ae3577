/*
 * Grid item for a button that raises the limit held in visibleLimitState by PAGE_SIZE on each
 * click. The limit never goes past the number of filtered channels.
 */
package de.jalnonor.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import de.jalnonor.app.model.Channel

import kotlin.math.min

internal class HomeScreenShowMoreItem(
  private val filteredChannels: List<Channel>,
  private val visibleChannels: List<Channel>,
  private val visibleLimitState: MutableState<Int>) : HomeScreenItem {
  @Composable
  override fun invoke(
    scope: LazyGridItemScope) {
    // Each click reveals up to 80 more entries, capped at the filtered total.
    SecondaryAction("Weitere ${min(PAGE_SIZE, filteredChannels.size - visibleChannels.size)} Einträge anzeigen",
        {setHomeScreenVisibleLimit(visibleLimitState, (homeScreenVisibleLimit(visibleLimitState) + PAGE_SIZE).coerceAtMost(filteredChannels.size))
    },
        modifier = Modifier.fillMaxWidth(), icon = Icons.Rounded.Add)
  }
}
