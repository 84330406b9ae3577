package de.jalnonor.app.data

import java.util.Locale

/**
 * One published app version as the update manifest describes it; sha256 is lowercase hex.
 */
data class AppUpdateInfo(
    val version: String,
    val versionCode: Int,
    val sizeBytes: Long,
    val apkUrl: String,
    val sha256: String,
) {
    val sizeLabel: String get() = String.format(Locale.GERMANY, "%.1f MB", sizeBytes / 1_000_000.0)
}
