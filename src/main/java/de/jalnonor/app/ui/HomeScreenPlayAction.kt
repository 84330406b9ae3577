/*
 * Binds one channel to onPlay as a no-argument action that calls onPlay with that channel.
 */
package de.jalnonor.app.ui

import de.jalnonor.app.model.Channel

internal class HomeScreenPlayAction(
  private val onPlay: (Channel) -> Unit,
  private val channel: Channel) : Function0<Unit> {
  override fun invoke() {
    onPlay(channel)
  }
}
