package de.jalnonor.app.billing

/** Resultat einer Kauf-/Restore-Aktion. */
sealed interface BillingOutcome {
    /** Echter Kauf/Restore abgeschlossen. */
    data class Purchased(val receipt: BillingReceipt) : BillingOutcome

    /** Bereits aktiv (Restore lieferte nichts Neues) — alles ok. */
    data object AlreadyOwned : BillingOutcome

    /** Kauf pending (z.B. Play: "Zahlung steht aus"). */
    data object Pending : BillingOutcome

    /** SDK nicht verfuegbar (kein Google Play auf dem Geraet). */
    data object Unavailable : BillingOutcome

    /** Fehler — message ist user-tauglich. */
    data class Failed(val message: String) : BillingOutcome
}
