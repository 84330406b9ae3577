/*
 * Renders the account-and-device card of the settings list, switching between an unlinked view and
 * a linked view depending on whether accountState.account is null. It keeps no state of its own.
 * Each action goes to a caller callback, except unlinking, which only sets the caller-owned
 * showUnlinkConfirmation flag to true. The loading flag adds a progress bar above either view and,
 * in the linked view, disables refreshing. A non-null error appears in rose in both views, and the
 * account-deletion hint follows either view.
 */
package de.jalnonor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import de.jalnonor.app.AccountUiState
import de.jalnonor.app.ui.theme.cyan
import de.jalnonor.app.ui.theme.foreground
import de.jalnonor.app.ui.theme.line
import de.jalnonor.app.ui.theme.muted
import de.jalnonor.app.ui.theme.rose

@Composable
internal fun LazyItemScope.SettingsScreenAccountCard(
    accountState: AccountUiState,
    premiumSales: Boolean,
    onPairDevice: () -> Unit,
    onOpenWebsite: (String) -> Unit,
    onRefreshAccount: () -> Unit,
    showUnlinkConfirmation: MutableState<Boolean>,
) {
    // The subtitle depends on two flags: without an account it mentions premium status only when
    // premiumSales is true, and once linked it is the same whatever premiumSales is.
    SettingsCard(
        "Konto & Gerät",
        if (accountState.account == null) {
            if (premiumSales) "Optional – für Geräteverwaltung und Premium-Status" else "Optional – für Geräteverwaltung"
        } else {
            "Gerät ist mit deinem JalnoNor-Konto verbunden"
        },
    ) {
        // The 10 dp spacer sits inside this check, so no gap is left behind once loading ends.
        if (accountState.loading) {
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(99.dp)),
                color = cyan,
                trackColor = line,
            )
            Spacer(Modifier.height(10.dp))
        }
        // Read into a local val so the null check smart-casts it for the else branch.
        val account = accountState.account
        if (account == null) {
            Text(
                "Koppel dieses Gerät über einen Einmalcode. Die Wiedergabe funktioniert auch ohne Konto.",
                style = MaterialTheme.typography.bodyMedium,
                color = muted,
            )
            // The spacer is inside the let, so a null error adds neither text nor gap.
            accountState.error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, style = MaterialTheme.typography.bodyMedium, color = rose)
            }
            Spacer(Modifier.height(14.dp))
            PrimaryAction(
                text = "Gerät koppeln",
                onClick = onPairDevice,
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.Rounded.Link,
            )
            // Unlinked users get the web dashboard link only when premiumSales is true; the
            // relative path "/dashboard" goes to onOpenWebsite as is.
            if (premiumSales) {
                Spacer(Modifier.height(9.dp))
                SecondaryAction(
                    text = "Konto im Web verwalten",
                    onClick = { onOpenWebsite("/dashboard") },
                    modifier = Modifier.fillMaxWidth(),
                    icon = Icons.AutoMirrored.Rounded.OpenInNew,
                )
            }
        } else {
            // A blank display name falls back to the email; if both are blank, this line shows
            // empty text and the email line below is skipped.
            Text(account.displayName.ifBlank { account.email }, style = MaterialTheme.typography.bodyLarge, color = foreground)
            if (account.email.isNotBlank()) {
                Text(account.email, style = MaterialTheme.typography.bodyMedium, color = muted)
            }
            Spacer(Modifier.height(8.dp))
            Text("Gerät: ${account.deviceName}", style = MaterialTheme.typography.bodyMedium, color = muted)
            // The premium row appears only when premiumSales is true; premiumActive then colours
            // both dot and label cyan, or the dot line and the label muted.
            if (premiumSales) {
                Spacer(Modifier.height(5.dp))
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // A 7 dp square with a 99 dp corner radius, which is more than half its size,
                    // so it is drawn as a circle.
                    Box(
                        Modifier
                            .width(7.dp)
                            .height(7.dp)
                            .clip(RoundedCornerShape(99.dp))
                            .background(if (account.premiumActive) cyan else line)
                    )
                    Spacer(Modifier.width(7.dp))
                    Text(
                        if (account.premiumActive) "Premium aktiv" else "Kein aktives Premium",
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (account.premiumActive) cyan else muted,
                    )
                }
            }
            accountState.error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, style = MaterialTheme.typography.bodyMedium, color = rose)
            }
            Spacer(Modifier.height(14.dp))
            // Label and enabled both follow the same loading flag that shows the progress bar
            // above.
            SecondaryAction(
                text = if (accountState.loading) "Wird aktualisiert …" else "Kontostatus aktualisieren",
                onClick = onRefreshAccount,
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.Rounded.Refresh,
                enabled = !accountState.loading,
            )
            Spacer(Modifier.height(9.dp))
            // Only raises the caller-owned flag, leaving the confirmation and the actual removal
            // to whatever observes showUnlinkConfirmation.
            SecondaryAction(
                text = "Lokale Kopplung entfernen",
                onClick = { showUnlinkConfirmation.value = true },
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.Rounded.Delete,
                destructive = true,
            )
        }
        // Shown in both states, as the text says deletion works without sign-in; it opens
        // "/account-deletion" through the same onOpenWebsite callback.
        Spacer(Modifier.height(14.dp))
        Text(
            "Konto und gespeicherte Daten löschen: Die öffentliche Löschseite funktioniert auch ohne Anmeldung und erklärt, welche Daten gelöscht und welche aufbewahrt werden.",
            style = MaterialTheme.typography.bodyMedium,
            color = muted,
        )
        Spacer(Modifier.height(9.dp))
        SecondaryAction(
            text = "Konto löschen",
            onClick = { onOpenWebsite("/account-deletion") },
            modifier = Modifier.fillMaxWidth(),
            icon = Icons.Rounded.Delete,
        )
    }
}
