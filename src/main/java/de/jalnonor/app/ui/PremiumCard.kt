/*
 * Renders the premium subscription card by mapping each PremiumBillingState to its own texts and
 * buttons inside one SettingsCard. The composable keeps no state of its own: the caller passes the
 * current state and the onBuy and onRestore callbacks, and recomposing with a new state swaps the
 * shown branch. Buy buttons appear only in Ready and Error. onRestore backs both restore buttons
 * and the Active status refresh. Loading, Unavailable and Pending show text only.
 */
package de.jalnonor.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material.icons.rounded.ShoppingCart
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalnonor.app.billing.PremiumBillingState
import de.jalnonor.app.ui.theme.cyan
import de.jalnonor.app.ui.theme.foreground
import de.jalnonor.app.ui.theme.muted
import de.jalnonor.app.ui.theme.rose

@Composable
fun PremiumCard(state: PremiumBillingState, onBuy: () -> Unit, onRestore: () -> Unit) {
  SettingsCard("Premium", "Abrechnung über dein Amazon-Konto") {
    when (state) {
      PremiumBillingState.Loading ->
          Text("Preis wird geladen …", color = muted, style = MaterialTheme.typography.bodyMedium)

      PremiumBillingState.Unavailable ->
          Text(
              "In-App-Käufe sind auf diesem Gerät gerade nicht verfügbar. " +
                  "Bitte versuche es später erneut.",
              color = muted,
              style = MaterialTheme.typography.bodyMedium)

      is PremiumBillingState.Ready -> {
        // Without a known price, point the user to the Amazon purchase dialog.
        val price = state.displayPrice?.let { "$it pro Monat" } ?: "Der Preis wird im Amazon-Dialog angezeigt."
        // With a displayPrice of "4,99 €" this reads "4,99 € pro Monat"; the suffix is appended to
        // the state's string as is, without any formatting here.
        Text(price, color = foreground, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(6.dp))
        Text(
            "Enthält Weiterschauen auf allen Geräten: deine Wiedergabeposition wird zwischen " +
                "deinen Geräten synchronisiert.",
            color = muted,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(10.dp))
        // The button only hands control to the caller's onBuy; any state change must arrive
        // through a new state.
        PrimaryAction(
            "Premium über Amazon abschließen", onBuy, Modifier.fillMaxWidth(), Icons.Rounded.ShoppingCart)
        Spacer(Modifier.height(9.dp))
        SecondaryAction("Kauf wiederherstellen", onRestore, Modifier.fillMaxWidth(), Icons.Rounded.Restore)
      }

      // No buy button is shown while purchasing, so a second purchase cannot be started from this
      // card; the restore button differs from Ready's only by the extra false argument.
      PremiumBillingState.Purchasing -> {
        Text("Kauf wird verarbeitet …", color = muted, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(9.dp))
        SecondaryAction(
            "Kauf wiederherstellen", onRestore, Modifier.fillMaxWidth(), Icons.Rounded.Restore, false)
      }

      // No buttons at all, so neither retry nor restore is reachable until the state changes.
      PremiumBillingState.Pending ->
          Text(
              "Die Zahlung wird geprüft. Premium wird freigeschaltet, sobald Amazon den Kauf " +
                  "bestätigt.",
              color = foreground,
              style = MaterialTheme.typography.bodyMedium,
          )

      is PremiumBillingState.Active -> {
        Text("Premium aktiv", color = cyan, style = MaterialTheme.typography.bodyLarge)
        Text(
            "Weiterschauen auf allen Geräten ist aktiv.",
            color = muted,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Nothing renders when currentPeriodEnd is null; otherwise take(10) keeps at most its
        // first ten characters, and shorter strings are shown whole.
        state.currentPeriodEnd?.let {
          Text(
              "Nächste Verlängerung: ${it.take(10)}",
              color = muted,
              style = MaterialTheme.typography.bodyMedium,
          )
        }
        Spacer(Modifier.height(9.dp))
        // Refresh reuses onRestore, so one callback serves both restoring and re-checking the
        // subscription.
        SecondaryAction("Status aktualisieren", onRestore, Modifier.fillMaxWidth(), Icons.Rounded.Refresh)
        Spacer(Modifier.height(6.dp))
        Text(
            "Kündigung jederzeit im Amazon-Konto unter Abonnements.",
            color = muted,
            style = MaterialTheme.typography.bodyMedium,
        )
      }

      is PremiumBillingState.Error -> {
        // The message is shown verbatim in rose.
        Text(state.message, color = rose, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(10.dp))
        // Retry calls the same onBuy as Ready's buy button.
        PrimaryAction("Erneut versuchen", onBuy, Modifier.fillMaxWidth(), Icons.Rounded.ShoppingCart)
        Spacer(Modifier.height(9.dp))
        SecondaryAction("Kauf wiederherstellen", onRestore, Modifier.fillMaxWidth(), Icons.Rounded.Restore)
      }
    }
  }
}
