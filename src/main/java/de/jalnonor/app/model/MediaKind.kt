package de.jalnonor.app.model

/** Art des Eintrags. */
enum class MediaKind(val label: String) {
    /**
     * Labels are German display text; compare kinds by entry, not label.
     */
    LIVE("Live"),
    MOVIE("Film"),
    SERIES("Serie"),
}
