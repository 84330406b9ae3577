package de.jalnonor.app.model

/**
 * Ein wiedergabefähiger Kanal/Eintrag.
 */
data class Channel(
    val name: String,
    val url: String,
    val logo: String?,
    val group: String,
    val tvgId: String?,
    val kind: MediaKind,
    /** DRM-Schutz + Lizenzserver, falls der Feed geschützt ist (sonst null). */
    val drm: ChannelDrm? = null,
)
