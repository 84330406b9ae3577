package de.jalnonor.app

import de.jalnonor.app.data.AppUpdateInfo

/**
 * The defaults describe the state before any update check.
 */
data class UpdateUiState(
    val checking: Boolean = false,
    val checked: Boolean = false,
    val available: AppUpdateInfo? = null,
    val downloadPercent: Int? = null,
    val readyToInstall: Boolean = false,
    val error: String? = null,
)
