/*
 * Holds a pairing request's id, code, poll token and interval.
 */
package de.jalnonor.app.data

data class PairingCodeData(
    val requestId: String,
    val code: String,
    val pollToken: String,
    val pollIntervalSeconds: Long
)
