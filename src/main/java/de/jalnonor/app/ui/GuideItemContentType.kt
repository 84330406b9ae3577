/*
 * Turns a per-channel content-type function into a lookup by list index over the given channels.
 */
package de.jalnonor.app.ui

import de.jalnonor.app.model.Channel

class GuideItemContentType(
    private val contentType: (Channel) -> Any?,
    private val items: List<Channel>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
