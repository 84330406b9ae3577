package de.jalnonor.app

import de.jalnonor.app.data.AppLog
import de.jalnonor.app.data.PairingCodeData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.pollPairingLoop(
    model: MainViewModel,
    session: PairingCodeData,
) {
    while (isActive) {
        // Waits before every poll, the first included; the interval is in seconds, so 5 becomes
        // 5000 ms.
        delay(session.pollIntervalSeconds * 1000L)
        val poll = runCatching {
            model.api.pollPairing(session.requestId, session.pollToken)
        }
        // Any status other than "claimed" or "expired" leaves the loop running to poll again.
        poll.onFailure { AppLog.error("pairing", it) }.onSuccess { result ->
            when (result.status) {
                "claimed" -> {
                    val activationToken = result.activationToken?.takeIf { it.isNotBlank() }
                    if (activationToken == null) {
                        model.accountState = model.accountState.copy(
                            pairingBusy = false,
                            pairingError = "Der Aktivierungstoken fehlt.",
                        )
                        return
                    }
                    // The token is stored before account data is fetched, so activation holds even
                    // if that fetch fails.
                    if (!model.secureStore.saveToken(activationToken)) {
                        model.accountState = model.accountState.copy(
                            pairingBusy = false,
                            pairingError = "Der Aktivierungstoken konnte nicht sicher gespeichert werden.",
                        )
                        return
                    }
                    // A failed account fetch is swallowed; the device still counts as activated,
                    // with info left null.
                    val user = runCatching { model.api.me(activationToken) }.getOrNull()
                    model.accountState = AccountUiState(
                        account = user,
                        pairedSuccessfully = true,
                        error = if (user == null) {
                            "Das Gerät wurde aktiviert, die Kontodaten konnten aber noch nicht geladen werden."
                        } else {
                            null
                        },
                    )
                    // The managed playlist is synced only when account data was loaded.
                    user?.let(model::syncManagedPlaylist)
                    return
                }
                "expired" -> {
                    model.accountState = model.accountState.copy(
                        pairingBusy = false,
                        pairingError = "Der Kopplungscode ist abgelaufen. Bitte fordere einen neuen Code an.",
                    )
                    return
                }
            }
        }.onFailure { error ->
            model.accountState = model.accountState.copy(
                pairingBusy = false,
                pairingError = model.accountMessage(error) ?: "Der Kopplungsstatus konnte nicht geladen werden.",
            )
            // One failed poll ends the loop instead of retrying.
            return
        }
    }
}
