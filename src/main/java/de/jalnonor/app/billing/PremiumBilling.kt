package de.jalnonor.app.billing

/** Kanal-Kennung fuer Amazon. */
const val PREMIUM_CHANNEL_AMAZON = "amazon"

/**
 * Store-agnostisches Billing-Interface. Der konkrete Provider kommt aus
 * {@link PremiumBillingProvider}. UI kennt nur dieses Interface.
 *
 * Konvention: alle Methoden sind suspend, damit Billing-SDKs ohne Thread-Sorgen
 * aufgerufen werden koennen.
 */
interface PremiumBilling {
    /**
     * Acknowledged einen Kauf am Store. Confirmed nicht den Server-Status —
     * das macht der Caller separat.
     *
     * @param receiptId opaker Token aus dem Kauf
     */
    suspend fun acknowledge(receiptId: String)

    /**
     * Listet das Produkt im Store und liefert dessen Display-Preis. Wenn der
     * Store nicht erreichbar ist, oder das Produkt nicht mehr live ist,
     * available=false und displayPrice=null.
     */
    suspend fun offer(sku: String): PremiumOffer

    /**
     * Oeffnet den Store-Kauf-Dialog. Akzeptiert nutzer-initiierte Kaeufe.
     */
    suspend fun purchase(sku: String): BillingOutcome

    /**
     * Holt bereits gekaufte Premium-Subscriptions von diesem Geraet.
     * Wird vom "Kaeufe wiederherstellen"-Button ausgeloest.
     */
    suspend fun restore(sku: String): BillingOutcome
}
