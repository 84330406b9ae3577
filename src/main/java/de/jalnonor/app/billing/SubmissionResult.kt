/*
 * Server reply on premium status, with an optional period end and message.
 */
package de.jalnonor.app.billing

data class SubmissionResult(
    val premiumActive: Boolean,
    val currentPeriodEnd: String? = null,
    val message: String? = null,
)
