/*
 * Builds the settings screen as one centered LazyColumn of cards: header, an optional error banner
 * and loading bar, account, an optional premium card, playlist, demo, XMLTV, low-spec mode,
 * progress, an optional update card, then the about section and a footer. All data and actions
 * arrive as parameters; the screen itself keeps only four UI flags. Three of those flags drive
 * confirmation dialogs for removing the playlist, removing the XMLTV data and unlinking the
 * account. The cards only raise a flag, and the dialogs, drawn after the list, call the real
 * callbacks on confirm. formatUpdatedAt produces the German timestamp text shown on the EPG card.
 */
package de.jalnonor.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import de.jalnonor.app.AccountUiState
import de.jalnonor.app.AppUiState
import de.jalnonor.app.BuildConfig
import de.jalnonor.app.EpgUiState
import de.jalnonor.app.UpdateUiState
import de.jalnonor.app.billing.PREMIUM_CHANNEL_AMAZON
import de.jalnonor.app.billing.PremiumBillingState
import de.jalnonor.app.ui.theme.Panel
import de.jalnonor.app.ui.theme.cyan
import de.jalnonor.app.ui.theme.foreground
import de.jalnonor.app.ui.theme.line
import de.jalnonor.app.ui.theme.muted
import de.jalnonor.app.ui.theme.rose
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun SettingsScreen(
    state: AppUiState,
    accountState: AccountUiState,
    epgState: EpgUiState,
    lowSpecEnabled: Boolean,
    onLowSpecModeChange: (Boolean) -> Unit,
    onBack: () -> Unit,
    onPairDevice: () -> Unit,
    onRefreshAccount: () -> Unit,
    onForgetDevice: () -> Unit,
    onAddEpg: () -> Unit,
    onRefreshEpg: () -> Unit,
    onRemoveEpg: () -> Unit,
    onOpenGuide: () -> Unit,
    onRefreshPlaylist: () -> Unit,
    onRemovePlaylist: () -> Unit,
    onClearProgress: () -> Unit,
    onAddPlaylist: () -> Unit,
    onOpenWebsite: (String) -> Unit,
    onDismissError: () -> Unit,
    hasDemo: Boolean,
    onLoadDemo: () -> Unit,
    onRemoveDemo: () -> Unit,
    premiumSales: Boolean = BuildConfig.PREMIUM_SALES,
    store: String = BuildConfig.PREMIUM_CHANNEL,
    billingState: PremiumBillingState = PremiumBillingState.Loading,
    onRestorePurchases: () -> Unit = {},
    onBuyPremium: () -> Unit = {},
    updateState: UpdateUiState = UpdateUiState(),
    onDownloadUpdate: () -> Unit = {},
    onInstallUpdate: () -> Unit = {},
    onCheckForUpdate: () -> Unit = {},
    onDismissUpdateError: () -> Unit = {}
) {
    // confirmRemovePlaylist, confirmUnlink and progressCleared are passed on as MutableState
    // objects, so child cards can set them directly. confirmRemoveEpg is a delegated var that
    // EpgItem reaches only through a lambda.
    val confirmRemovePlaylist = remember { mutableStateOf(false) }
    var confirmRemoveEpg by remember { mutableStateOf(false) }
    val confirmUnlink = remember { mutableStateOf(false) }
    val progressCleared = remember { mutableStateOf(false) }
    BackHandler(onBack = onBack)
    // The layout profile supplies the maximum content width and the horizontal padding used by the
    // list.
    val layout = rememberLayoutProfile()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(screenBackground),
        contentAlignment = Alignment.TopCenter
    ) {
        // widthIn caps the list at contentMaxWidth before fillMaxWidth applies. On wide screens
        // the list therefore stays at that width and the Box centers it; on narrow screens it
        // fills the width.
        LazyColumn(
            modifier = Modifier
                .fillMaxHeight()
                .widthIn(max = layout.contentMaxWidth)
                .fillMaxWidth()
                .testTag("settings-list")
                .windowInsetsPadding(WindowInsets.safeDrawing),
            contentPadding = PaddingValues(
                start = layout.horizontalPadding,
                top = 18.dp,
                end = layout.horizontalPadding,
                bottom = 36.dp
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item { BackHeaderItem(onBack) }

            // The banner is inserted just below the header, only while state.error is non-null,
            // and gets onDismissError for its dismiss action.
            if (state.error != null) {
                item { SettingsScreenErrorBanner(state, onDismissError) }
            }

            // While loading, a separate row with an indeterminate bar is added, which shifts every
            // card below it down by one row.
            if (state.loading) {
                loadingIndicatorItem()
            }

            // The account card gets confirmUnlink, the flag that opens the unlink dialog further
            // down, instead of onForgetDevice.
            item {
                SettingsScreenAccountCard(
                    accountState = accountState,
                    premiumSales = premiumSales,
                    onPairDevice = onPairDevice,
                    onOpenWebsite = onOpenWebsite,
                    onRefreshAccount = onRefreshAccount,
                    showUnlinkConfirmation = confirmUnlink
                )
            }

            // Both checks must pass. With the web channel the purchase section stays hidden.
            if (premiumSales && store == PREMIUM_CHANNEL_AMAZON) {
                item {
                    PremiumCardItem(
                        premiumState = billingState,
                        onBuyPremium = onBuyPremium,
                        onRestorePremium = onRestorePurchases
                    )
                }
            }

            // PlaylistItem receives the removal flag rather than onRemovePlaylist, so that
            // callback is reachable only through the dialog below.
            item {
                PlaylistItem(
                    state = state,
                    onRefreshPlaylist = onRefreshPlaylist,
                    onAddPlaylist = onAddPlaylist,
                    showRemoveConfirmation = confirmRemovePlaylist
                )
            }

            // The demo card gets hasDemo as demoMode and both demo actions directly, with no
            // confirmation step.
            item {
                DemoItem(
                    demoMode = hasDemo,
                    onRemoveDemo = onRemoveDemo,
                    onLoadDemo = onLoadDemo
                )
            }

            item {
                EpgItem(
                    epgState = epgState,
                    onRefreshEpg = onRefreshEpg,
                    onAddEpg = onAddEpg,
                    onOpenGuide = onOpenGuide,
                    onRemoveEpg = { confirmRemoveEpg = true }
                )
            }

            // Low-spec mode is passed straight through; both the flag and its change callback live
            // with the caller.
            item {
                LowSpecSettingsItem(
                    lowSpecMode = lowSpecEnabled,
                    onLowSpecModeChange = onLowSpecModeChange
                )
            }

            // progressCleared is shared with the playlist dialog, which resets it to false when a
            // playlist is removed.
            item {
                ProgressSettingsItem(
                    progressCleared = progressCleared,
                    onClearProgress = onClearProgress
                )
            }

            // The update card exists only in builds where SELF_UPDATE is set. The value
            // UpdateCardItem returns is invoked with this item's LazyItemScope.
            if (BuildConfig.SELF_UPDATE) {
                item {
                    UpdateCardItem(
                        updateState = updateState,
                        onInstallUpdate = onInstallUpdate,
                        onDownloadUpdate = onDownloadUpdate,
                        onDismissUpdateError = onDismissUpdateError,
                        onCheckUpdate = onCheckForUpdate
                    )(this)
                }
            }

            item { SectionDivider() }

            // Same invocation pattern as the update card. It gets the same onOpenWebsite that the
            // account card receives.
            item {
                AboutCardItem(onOpenWebsite)(this)
            }

            item {
                FooterNote()
            }
        }
    }

    // The dialogs sit outside the Box, after the list, so they open above it. Confirming closes
    // the dialog, clears progressCleared, then calls onRemovePlaylist. Dismissing or cancelling
    // only closes the dialog.
    if (confirmRemovePlaylist.value) {
        AlertDialog(
            onDismissRequest = { confirmRemovePlaylist.value = false },
            confirmButton = {
                TextButton(onClick = { confirmRemovePlaylist.value = false; progressCleared.value = false; onRemovePlaylist() }) {
                    Text("Entfernen")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemovePlaylist.value = false }) {
                    Text("Abbrechen")
                }
            },
            title = { Text("Playlist entfernen?") },
            text = { Text("Alle Kanaele, Fortschritte und Favoriten dieser Playlist werden geloescht. Der Vorgang kann nicht rueckgaengig gemacht werden.") },
            containerColor = Panel
        )
    }

    // Same pattern for XMLTV removal: only the confirm button calls onRemoveEpg.
    if (confirmRemoveEpg) {
        AlertDialog(
            onDismissRequest = { confirmRemoveEpg = false },
            confirmButton = {
                TextButton(onClick = { confirmRemoveEpg = false; onRemoveEpg() }) {
                    Text("Entfernen")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemoveEpg = false }) {
                    Text("Abbrechen")
                }
            },
            title = { Text("XMLTV entfernen?") },
            text = { Text("Alle EPG-Daten werden geloescht. Der Vorgang kann nicht rueckgaengig gemacht werden.") },
            containerColor = Panel
        )
    }

    // Unlinking calls onForgetDevice only after confirmation; cancelling leaves the account
    // untouched.
    if (confirmUnlink.value) {
        AlertDialog(
            onDismissRequest = { confirmUnlink.value = false },
            confirmButton = {
                TextButton(onClick = { confirmUnlink.value = false; onForgetDevice() }) {
                    Text("Trennen")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmUnlink.value = false }) {
                    Text("Abbrechen")
                }
            },
            title = { Text("Konto trennen?") },
            text = { Text("Die Verbindung zum Konto wird auf diesem Geraet aufgehoben. Lokale Playlists bleiben erhalten.") },
            containerColor = Panel
        )
    }
}

/**
 * Null, zero and negative times all give the placeholder text. Other times are formatted as
 * day.month.year, hour:minute with the German locale, in the default time zone. Any exception
 * thrown during formatting also falls back to the placeholder.
 */
internal fun formatUpdatedAt(epochMs: Long?): String {
    if (epochMs == null || epochMs <= 0L) return "noch nicht"
    return runCatching {
        SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.GERMANY).format(Date(epochMs))
    }.getOrDefault("noch nicht")
}


// Unbestimmter Ladebalken als eigene Listenzeile
fun LazyListScope.loadingIndicatorItem() {
    // Added only while state.loading is set. Without a progress value the bar animates
    // indefinitely, and the 99dp clip rounds its ends fully.
    item {
        LinearProgressIndicator(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(99.dp)),
            color = cyan,
            trackColor = line,
        )
    }
}

@Composable
internal fun LazyItemScope.BackHeaderItem(onBack: () -> Unit) {
    // The header row holds the back button, a title block that takes the remaining width through
    // weight, and a 36dp brand mark at the end.
    Row(verticalAlignment = Alignment.CenterVertically) {
        AppIconButton(Icons.AutoMirrored.Rounded.ArrowBack, "Zurück", onBack)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("Einstellungen", style = MaterialTheme.typography.headlineMedium, color = foreground)
            Text("Playlist, Programm, Konto und App", style = MaterialTheme.typography.bodyMedium, color = muted)
        }
        BrandMark(size = 36.dp)
    }
}

/** The XMLTV card; removal only raises the caller's confirmation. */
@Composable
internal fun LazyItemScope.EpgItem(
    epgState: EpgUiState,
    onRefreshEpg: () -> Unit,
    onAddEpg: () -> Unit,
    onOpenGuide: () -> Unit,
    onRemoveEpg: () -> Unit,
) {
    // Subtitle choice: the source URL when one is set; otherwise a no-EPG note when there are no
    // programmes; otherwise a local-file note. Programmes without a URL are thus labelled as a
    // local file.
    SettingsCard("TV-Guide (XMLTV)", epgState.sourceUrl ?: if (epgState.programmes.isEmpty()) "Noch kein EPG eingerichtet" else "Lokale Datei") {
        Text("${epgState.programmes.size} Sendungen", color = foreground, style = MaterialTheme.typography.bodyLarge)
        // Shows the placeholder until updatedAt holds a positive time.
        Text("Zuletzt aktualisiert: ${formatUpdatedAt(epgState.updatedAt)}", color = muted, style = MaterialTheme.typography.bodyMedium)
        if (epgState.loading) {
            Spacer(Modifier.height(8.dp))
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = cyan, trackColor = line)
        }
        epgState.error?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = rose, style = MaterialTheme.typography.bodyMedium)
        }
        // The refresh button appears only with a source URL and is disabled while epgState.loading
        // is set, so it cannot start a second load from here.
        if (epgState.sourceUrl != null) {
            Spacer(Modifier.height(14.dp))
            SecondaryAction("EPG aktualisieren", onRefreshEpg, Modifier.fillMaxWidth(), Icons.Rounded.Refresh, enabled = !epgState.loading)
        }
        Spacer(Modifier.height(9.dp))
        // The add action is always shown, with a label that switches once programmes exist. The
        // guide and remove actions appear only when there are programmes.
        PrimaryAction(if (epgState.programmes.isEmpty()) "XMLTV hinzufügen" else "Anderes XMLTV hinzufügen", onAddEpg, Modifier.fillMaxWidth(), Icons.Rounded.Add)
        if (epgState.programmes.isNotEmpty()) {
            Spacer(Modifier.height(9.dp))
            SecondaryAction("TV-Guide öffnen", onOpenGuide, Modifier.fillMaxWidth(), Icons.Rounded.CalendarMonth)
            Spacer(Modifier.height(9.dp))
            SecondaryAction("XMLTV entfernen", onRemoveEpg, Modifier.fillMaxWidth(), Icons.Rounded.Delete, destructive = true)
        }
    }
}

@Composable
internal fun SectionDivider() {
    HorizontalDivider(color = line)
}

@Composable
internal fun FooterNote() {
    Text(
        "JalnoNor ${BuildConfig.VERSION_NAME} · Ein Player für deine eigenen Playlists.",
        color = muted,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.fillMaxWidth(),
    )
}
