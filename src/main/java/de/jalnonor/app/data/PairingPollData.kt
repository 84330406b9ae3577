/*
 * Holds a pairing poll status and an optional activation token.
 */
package de.jalnonor.app.data

data class PairingPollData(
    val status: String,
    val activationToken: String?
)
