/*
 * Only Player carries data, the Channel to open; the other destinations are singleton data
 * objects.
 */
package de.jalnonor.app.ui

import de.jalnonor.app.model.Channel

/** Top-level navigation destinations. */
sealed interface Screen {
  data object Home : Screen

  data object Guide : Screen

  data class Player(val channel: Channel) : Screen

  data object Pairing : Screen

  data object Settings : Screen
}
