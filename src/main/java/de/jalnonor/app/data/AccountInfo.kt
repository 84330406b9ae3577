/*
 * Account snapshot joining user, device and subscription fields; activation and period-end dates
 * may be null, and playlist defaults to null.
 */
package de.jalnonor.app.data

data class AccountInfo(
    val email: String,
    val displayName: String,
    val deviceName: String,
    val platform: String,
    val deviceActivatedAt: String?,
    val plan: String,
    val subscriptionStatus: String,
    val channel: String,
    val currentPeriodEnd: String?,
    val premiumActive: Boolean,
    val playlist: ManagedPlaylist? = null
)
