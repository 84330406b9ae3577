/*
 * Gives every channel a null content type, so all items share one type.
 */
package de.jalnonor.app.ui

import de.jalnonor.app.model.Channel

object GuideNullContentType : (Channel) -> Any? {
    override fun invoke(item: Channel): Any? = null
}
