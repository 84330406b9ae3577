package de.jalnonor.app.billing

import android.content.Context

/**
 * Liefert die Billing-Implementierung, damit UI-Code den Provider nicht selbst
 * kennen muss.
 */
object PremiumBillingProvider {
    /**
     * Erstellt den Billing-Service. Liefert derzeit immer die No-op-Variante
     * (kein Premium-Kauf moeglich).
     */
    fun create(context: Context): PremiumBilling {
        // Every call returns the same shared instance, so callers never hold separate billing
        // state.
        return UnavailablePremiumBilling
    }
}
