package de.jalnonor.app.ui

/**
 * Adapts a per-item `contentType` function to the index-based form the lazy grid uses.
 */
class HomeItemContentTypeProvider(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Items with equal content types may reuse each other's composition.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
