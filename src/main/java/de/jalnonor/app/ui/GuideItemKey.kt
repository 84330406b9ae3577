/*
 * Turns a per-channel key function into a lookup by list index over the given channels.
 */
package de.jalnonor.app.ui

import de.jalnonor.app.model.Channel

class GuideItemKey(
    private val key: (Channel) -> Any,
    private val items: List<Channel>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
