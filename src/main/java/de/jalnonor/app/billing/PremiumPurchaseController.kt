/*
 * Runs a premium purchase through a PremiumBilling source and a server check, and publishes each
 * step as a PremiumBillingState on a state flow. load reads the offer. purchase and restore start
 * a billing call and pass its outcome to handle, which sends a purchased receipt to submit. submit
 * asks the server first and only then acknowledges the receipt. restore falls back to refresh when
 * billing reports Unavailable. Active is set only from a server result whose premiumActive is
 * true.
 */
package de.jalnonor.app.billing

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** SKU des Premium-Abos. */
const val DEFAULT_PREMIUM_SKU = "premium_monthly"

/**
 * Steuert den gesamten Amazon-Kauf unabhaengig von Compose und HTTP. Ob Premium
 * aktiv ist, entscheidet allein das Ergebnis des Servers.
 */
class PremiumPurchaseController(
    private val billing: PremiumBilling,
    private val submitReceipt: suspend (BillingReceipt) -> SubmissionResult,
    private val refreshSubscription: suspend () -> SubmissionResult,
    private val sku: String = DEFAULT_PREMIUM_SKU,
) {
    private val _state = MutableStateFlow<PremiumBillingState>(PremiumBillingState.Loading)
    val state: StateFlow<PremiumBillingState> = _state

    suspend fun load() {
        _state.value = PremiumBillingState.Loading
        // Any exception from offer becomes null, so a failing or missing offer ends as
        // Unavailable, as does an offer marked not available.
        val offer = runCatching { billing.offer(sku) }.getOrNull()
        _state.value = if (offer?.available == true) PremiumBillingState.Ready(offer.displayPrice) else PremiumBillingState.Unavailable
    }

    suspend fun purchase() {
        _state.value = PremiumBillingState.Purchasing
        // A thrown exception becomes Failed with its message, so handle treats it like any other
        // billing failure.
        val outcome = runCatching { billing.purchase(sku) }
            .getOrElse { BillingOutcome.Failed(it.message ?: "Der Amazon-Kauf konnte nicht gestartet werden.") }
        handle(outcome, restoring = false)
    }

    suspend fun restore() {
        _state.value = PremiumBillingState.Purchasing
        val outcome = runCatching { billing.restore(sku) }
            .getOrElse { BillingOutcome.Failed(it.message ?: "Der Kauf konnte nicht wiederhergestellt werden.") }
        // Unavailable goes to refresh instead of handle here, so a restore never ends in the
        // Unavailable state.
        if (outcome == BillingOutcome.Unavailable) {
            // Ohne Wiederherstellung ueber Amazon wird der Abo-Status beim Server abgefragt.
            refresh()
            return
        }
        handle(outcome, restoring = true)
    }

    suspend fun refresh() {
        _state.value = PremiumBillingState.Loading
        // A thrown refresh call and a result without premiumActive both end in Error; Active may
        // carry a null period end.
        runCatching { refreshSubscription() }
            .onSuccess { result ->
                _state.value = if (result.premiumActive) {
                    PremiumBillingState.Active(result.currentPeriodEnd)
                } else {
                    PremiumBillingState.Error(result.message ?: "Kein aktives Premium-Abo gefunden.")
                }
            }
            .onFailure {
                _state.value = PremiumBillingState.Error(it.message ?: "Der Abo-Status konnte nicht geladen werden.")
            }
    }

    private suspend fun handle(outcome: BillingOutcome, restoring: Boolean) {
        when (outcome) {
            is BillingOutcome.Purchased -> submit(outcome.receipt)
            // During purchase, AlreadyOwned retries as restore, and during restore it ends in
            // Error, so the two calls cannot loop.
            BillingOutcome.AlreadyOwned -> if (!restoring) restore()
                else _state.value = PremiumBillingState.Error("Kein Kauf auf diesem Gerät gefunden.")
            BillingOutcome.Pending -> _state.value = PremiumBillingState.Pending
            is BillingOutcome.Failed -> _state.value = PremiumBillingState.Error(outcome.message)
            BillingOutcome.Unavailable -> _state.value = PremiumBillingState.Unavailable
        }
    }

    private suspend fun submit(receipt: BillingReceipt) {
        val result = runCatching { submitReceipt(receipt) }
            .getOrElse { error ->
                _state.value = PremiumBillingState.Error(error.message ?: "Der Kaufbeleg konnte nicht geprüft werden.")
                // This return leaves submit from inside the lambda, so acknowledge is skipped and
                // Active is never set.
                return
            }
        // A normal return is not enough; the server must also report premiumActive before the
        // receipt is acknowledged.
        if (!result.premiumActive) {
            _state.value = PremiumBillingState.Error(result.message ?: "Der Kaufbeleg wurde vom Server nicht bestätigt.")
            return
        }
        // Erst nach erfolgreicher Servervalidierung wird der Kauf bei Amazon quittiert;
        // ein Fehler dabei aendert den Status nicht.
        runCatching { billing.acknowledge(receipt.receiptId) }
        _state.value = PremiumBillingState.Active(result.currentPeriodEnd)
    }
}
