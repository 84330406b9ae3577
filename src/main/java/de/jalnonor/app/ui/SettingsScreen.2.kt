package de.jalnonor.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import de.jalnonor.app.AccountUiState
import de.jalnonor.app.AppUiState
import de.jalnonor.app.EpgUiState
import de.jalnonor.app.UpdateUiState
import de.jalnonor.app.billing.PremiumBillingState
import de.jalnonor.app.ui.theme.Ink
import de.jalnonor.app.ui.theme.Panel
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
    isAmazon: Boolean = true,
    store: String = "web",
    billingState: PremiumBillingState = PremiumBillingState.Loading,
    onRestorePurchases: () -> Unit = {},
    onManageSubscription: () -> Unit = {},
    updateState: UpdateUiState = UpdateUiState(),
    onShowUpdateNotes: () -> Unit = {},
    onInstallUpdate: () -> Unit = {},
    onCheckForUpdate: () -> Unit = {},
    onRetryUpdate: () -> Unit = {}
) {
    // These flags use remember, not rememberSaveable, so an open dialog closes after activity
    // recreation.
    var confirmRemovePlaylist by remember { mutableStateOf(false) }
    var confirmRemoveEpg by remember { mutableStateOf(false) }
    var confirmUnlink by remember { mutableStateOf(false) }
    var progressCleared by remember { mutableStateOf(false) }
    // This handles system back for the whole screen. While an AlertDialog is shown, back goes to
    // that dialog's onDismissRequest instead.
    BackHandler(onBack = onBack)
    val layout = rememberLayoutProfile()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Ink, Color(0xFF0B101A), Ink))),
        contentAlignment = Alignment.TopCenter
    ) {
        // Modifier order matters. widthIn caps the width before fillMaxWidth, so wide screens get
        // a centred column of at most contentMaxWidth. Safe-drawing insets are added inside that
        // cap, and contentPadding comes on top of them.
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

            // The error and loading rows exist only while their state applies, so the items after
            // them shift position.
            if (state.error != null) {
                item { ErrorItem(state, onDismissError) }
            }

            if (state.loading) {
                item { LoadingItem() }
            }

            item {
                AccountItem(
                    accountState = accountState,
                    isAmazon = isAmazon,
                    onPairDevice = onPairDevice,
                    onOpenWebsite = onOpenWebsite,
                    onRefreshAccount = onRefreshAccount,
                    onForgetDevice = { confirmUnlink = true }
                )
            }

            // Both checks must pass. With the defaults (isAmazon = true, store = "web") the
            // purchase section stays hidden.
            if (isAmazon && store == "amazon") {
                item {
                    AmazonItem(
                        state = billingState,
                        onRestorePurchases = onRestorePurchases,
                        onManageSubscription = onManageSubscription
                    )
                }
            }

            item {
                PlaylistItem(
                    state = state,
                    onRefreshPlaylist = onRefreshPlaylist,
                    onAddPlaylist = onAddPlaylist,
                    onRemovePlaylist = { confirmRemovePlaylist = true }
                )
            }

            // Demo load and removal call straight through, with no confirmation step, unlike
            // playlist, EPG and account removal.
            item {
                DemoItem(
                    hasDemo = hasDemo,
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

            item {
                LowSpecItem(
                    lowSpecEnabled = lowSpecEnabled,
                    onLowSpecModeChange = onLowSpecModeChange
                )
            }

            item {
                ProgressItem(
                    progressCleared = progressCleared,
                    onClearProgress = { 
                        progressCleared = true
                        onClearProgress()
                    }
                )
            }

            item {
                UpdateItem(
                    state = updateState,
                    onCheckForUpdate = onCheckForUpdate,
                    onInstallUpdate = onInstallUpdate,
                    onRetryUpdate = onRetryUpdate,
                    onShowUpdateNotes = onShowUpdateNotes
                )
            }

            item { SectionDivider() }

            item {
                AboutItem(onOpenWebsite)
            }

            item {
                FooterNote()
            }
        }
    }

    // Each flag shows one dialog. Cancel, back and outside taps only clear the flag and never run
    // the action.
    if (confirmRemovePlaylist) {
        AlertDialog(
            onDismissRequest = { confirmRemovePlaylist = false },
            confirmButton = {
                TextButton(onClick = { confirmRemovePlaylist = false; progressCleared = false; onRemovePlaylist() }) {
                    Text("Entfernen")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemovePlaylist = false }) {
                    Text("Abbrechen")
                }
            },
            title = { Text("Playlist entfernen?") },
            text = { Text("Alle Kanaele, Fortschritte und Favoriten dieser Playlist werden geloescht. Der Vorgang kann nicht rueckgaengig gemacht werden.") },
            containerColor = Panel
        )
    }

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

    if (confirmUnlink) {
        AlertDialog(
            onDismissRequest = { confirmUnlink = false },
            confirmButton = {
                TextButton(onClick = { confirmUnlink = false; onForgetDevice() }) {
                    Text("Trennen")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmUnlink = false }) {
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
 * Null, zero or negative timestamps all show "noch nicht", and so does any formatting failure.
 */
internal fun formatUpdatedAt(epochMs: Long?): String {
    if (epochMs == null || epochMs <= 0L) return "noch nicht"
    return runCatching {
        // The result uses the device's default time zone. For example, 86_400_000 gives
        // "02.01.1970, 00:00" under UTC. A new formatter is made on every call because
        // SimpleDateFormat is not thread-safe.
        SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.GERMANY).format(Date(epochMs))
    }.getOrDefault("noch nicht")
}
