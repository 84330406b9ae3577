package de.jalnonor.app

/**
 * MARK_MANAGED means the same URL is already loaded and only its managed flag changes.
 */
internal enum class ManagedPlaylistSyncAction {
    KEEP,
    CLEAR,
    MARK_MANAGED,
    LOAD,
}
