package de.jalnonor.app.billing

/**
 * Ein Kaufnachweis, den der Billing-SDK liefert — die opaken Tokens, die das
 * Backend fuer {@code POST /api/billing/confirm} braucht (Android-Kanal).
 */
data class BillingReceipt(
    /** Play: purchaseToken · Amazon: receiptId · Apple/RevenueCat: customerInfo-ID. */
    val receiptId: String,
    /**
     * Play: developer-gesetzte obfuscatedAccountId (= unsere User-ID, UUID).
     * Amazon: userData.marketplace. Apple/RevenueCat: appUserID (= unsere User-ID).
     */
    val appUserId: String,
    /**
     * Play: purchase.products[0]. Amazon: Product-SKU aus onPurchaseResponse.
     * Apple/RevenueCat: entitlement-ID aus customerInfo.activeEntitlementIds.
     */
    val productId: String,
)
