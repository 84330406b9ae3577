/*
 * Binds one channel to onToggleFavorite as a no-argument action that passes that channel.
 */
package de.jalnonor.app.ui

import de.jalnonor.app.model.Channel

internal class HomeScreenToggleFavoriteAction(
  private val onToggleFavorite: (Channel) -> Unit,
  private val channel: Channel) : Function0<Unit> {
  override fun invoke() {
    onToggleFavorite(channel)
  }
}
