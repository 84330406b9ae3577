package de.jalnonor.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer

/**
 * Grid item body that renders Footer, forwarding only the website callback.
 */
internal class HomeScreenFooterItem(
  private val onOpenWebsite: () -> Unit) : Function3<LazyGridItemScope, Composer, Int, Unit> {
  override fun invoke(
    p1: LazyGridItemScope,
    p2: Composer,
    p3: Int) {
    Footer(onOpenWebsite)
  }
}
