/*
 * PremiumBilling that offers every SKU as unavailable with no price, answers purchase and restore
 * with Unavailable, and ignores acknowledgements.
 */
package de.jalnonor.app.billing

object UnavailablePremiumBilling : PremiumBilling {
    override suspend fun offer(sku: String) = PremiumOffer(sku = sku, displayPrice = null, available = false)
    override suspend fun purchase(sku: String) = BillingOutcome.Unavailable
    override suspend fun restore(sku: String) = BillingOutcome.Unavailable
    override suspend fun acknowledge(receiptId: String) = Unit
}
