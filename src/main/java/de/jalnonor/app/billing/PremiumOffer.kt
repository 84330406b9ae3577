package de.jalnonor.app.billing

/** Lokale Beschreibung des Premium-Produkts, wie sie der Store liefert. */
data class PremiumOffer(
    val sku: String,
    /** Bereits lokalisierter Preis aus dem Store (z.B. "4,99/Monat"). */
    val displayPrice: String?,
    /** True wenn der Store das Produkt zurueckgegeben hat und kaufbar ist. */
    val available: Boolean,
)
