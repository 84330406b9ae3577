/*
 * Places the premium card in a lazy list item, maps onBuyPremium and onRestorePremium to onBuy and
 * onRestore, and passes the billing state through unchanged.
 */
package de.jalnonor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.jalnonor.app.billing.PremiumBillingState

@Composable
internal fun LazyItemScope.PremiumCardItem(
    premiumState: PremiumBillingState,
    onBuyPremium: () -> Unit,
    onRestorePremium: () -> Unit,
) {
    PremiumCard(
        state = premiumState,
        onBuy = onBuyPremium,
        onRestore = onRestorePremium,
    )
}
