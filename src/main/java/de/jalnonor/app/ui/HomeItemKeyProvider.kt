package de.jalnonor.app.ui

/**
 * Adapts a per-item `key` function to the index-based form the lazy grid uses.
 */
class HomeItemKeyProvider(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must lie within items; the grid needs every key to be unique.
     */
    override fun invoke(index: Int) = key(items[index])
}
