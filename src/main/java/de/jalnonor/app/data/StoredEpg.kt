/*
 * Parsed EPG entries, with an optional source URL and update time.
 */
package de.jalnonor.app.data

import de.jalnonor.app.model.EpgProgramme

data class StoredEpg(
    val programmes: List<EpgProgramme>,
    val sourceUrl: String?,
    val updatedAt: Long?,
)
