package de.jalnonor.app.billing

/** UI-State fuer den Premium-Billing-Knopf. */
sealed interface PremiumBillingState {
    /** Noch nicht initialisiert / gerade Offer-Details geladen. */
    data object Loading : PremiumBillingState

    /** Bereit fuer nutzer-initiierten Kauf, displayPrice fuer den Button-Text. */
    data class Ready(val displayPrice: String?) : PremiumBillingState

    /** Bereits aktiv (CurrentPeriod bis <date>). */
    data class Active(val currentPeriodEnd: String?) : PremiumBillingState

    /** IAP nicht verfuegbar (kein Google Play / Amazon nicht signed-in). */
    data object Unavailable : PremiumBillingState

    /** Kauf laeuft. */
    data object Purchasing : PremiumBillingState

    /** Zahlung steht aus, wartet aufs Backend. */
    data object Pending : PremiumBillingState

    /** Fehler mit lesbarer Meldung. */
    data class Error(val message: String) : PremiumBillingState
}
