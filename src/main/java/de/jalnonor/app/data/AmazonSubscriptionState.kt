/*
 * Subscription result holding premium flag, status, channel and optional period end.
 */
package de.jalnonor.app.data

data class AmazonSubscriptionState(
    val premiumActive: Boolean,
    val status: String,
    val channel: String,
    val currentPeriodEnd: String?
)
