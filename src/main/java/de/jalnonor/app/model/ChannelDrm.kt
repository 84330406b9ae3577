package de.jalnonor.app.model

/** DRM-Schutz + Lizenzserver eines Kanals (Kodi-kompatibles KODIPROP-Schema). */
data class ChannelDrm(
    val scheme: DrmScheme,
    val licenseUrl: String,
    val headers: Map<String, String> = emptyMap(),
)
