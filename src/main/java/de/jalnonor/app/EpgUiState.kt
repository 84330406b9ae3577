package de.jalnonor.app

import de.jalnonor.app.model.EpgProgramme

/**
 * The defaults give an empty, idle guide: no programmes, source, timestamp or error.
 */
data class EpgUiState(
    val programmes: List<EpgProgramme> = emptyList(),
    val sourceUrl: String? = null,
    val updatedAt: Long? = null,
    val loading: Boolean = false,
    val error: String? = null
)
