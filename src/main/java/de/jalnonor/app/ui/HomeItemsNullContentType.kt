package de.jalnonor.app.ui

/** Default content type resolver for grid items: every item reports null. */
object HomeItemsNullContentType : (Any?) -> Nothing? {
    /**
     * Every item shares the null content type, so all count as one type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
