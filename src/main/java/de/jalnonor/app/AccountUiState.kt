/*
 * Holds the account screen's values. All fields are vals with defaults, so AccountUiState() means
 * no account, no pairing, no error and nothing busy.
 */
package de.jalnonor.app

import de.jalnonor.app.data.AccountInfo
import de.jalnonor.app.data.PairingCodeData

data class AccountUiState(
    val account: AccountInfo? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val pairing: PairingCodeData? = null,
    val pairingBusy: Boolean = false,
    val pairingError: String? = null,
    val pairedSuccessfully: Boolean = false
)
