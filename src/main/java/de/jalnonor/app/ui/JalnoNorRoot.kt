/*
 * Hosts the app's top-level navigation: one screen value picks which of five screens to draw, and
 * each screen's callbacks either call the view model or change that value. Two dialog flags draw
 * the playlist and guide import dialogs over whatever screen is showing. The dialogs can hand off
 * to system document pickers, which import the chosen file and close their dialog. Back presses
 * and entry into Settings also act on the screen value.
 */
package de.jalnonor.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import de.jalnonor.app.MainViewModel

@Composable
fun JalnoNorRoot(model: MainViewModel = viewModel()) {
    // Only premiumState is collected from a flow here; the other model states are read as they are
    // each time this recomposes.
    val uiState = model.uiState
    val accountState = model.accountState
    val epgState = model.epgState
    val lowSpecMode = model.lowSpecMode
    val updateState = model.updateState
    val premiumState by model.premiumState.collectAsState()
    val context = LocalContext.current
    // Held with remember rather than rememberSaveable, so the app returns to Home if the activity
    // is recreated, while the two dialog flags below survive it.
    var screen by remember { mutableStateOf<Screen>(Screen.Home) }
    var showPlaylistDialog by rememberSaveable { mutableStateOf(false) }
    var showEpgDialog by rememberSaveable { mutableStateOf(false) }
    // A null uri means the picker was cancelled, so nothing is imported and the playlist dialog
    // stays open for another try.
    val documentPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { model.importFromUri(it); showPlaylistDialog = false }
    }
    // Same pattern as the playlist picker, but it imports a guide file and closes the guide dialog
    // instead.
    val epgPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { model.importEpgFromUri(it); showEpgDialog = false }
    }

    // System back is handled only off Home, so on Home it falls through to the default behaviour;
    // from any other screen, Pairing included, it goes straight to Home without calling
    // cancelPairing.
    BackHandler(enabled = screen != Screen.Home) { screen = Screen.Home }
    // Keyed on screen, so premium data is reloaded each time Settings is entered, not just the
    // first time.
    LaunchedEffect(screen) { if (screen == Screen.Settings) model.loadPremium() }

    // Binding current lets the Player branch read its channel from the smart-cast value.
    when (val current = screen) {
        Screen.Home -> HomeScreen(
            state = uiState,
            onOpenChannel = { screen = Screen.Player(it) },
            onToggleFavorite = model::toggleFavorite,
            onAddPlaylist = { showPlaylistDialog = true },
            onOpenSettings = { screen = Screen.Settings },
            onDismissError = model::clearError,
            onUpgradePremium = { context.openWebsite("/") },
            hasGuide = epgState.programmes.isNotEmpty(),
            onOpenGuide = { screen = Screen.Guide },
            lowSpecMode = lowSpecMode,
            demoMode = uiState.demoMode,
            onLoadDemo = model::loadDemoLibrary,
            onClearDemo = model::removeDemoLibrary,
            appUpdate = updateState.available?.version,
            onOpenAppUpdate = { screen = Screen.Settings }
        )
        is Screen.Player -> PlayerScreen(current.channel, model, lowSpecMode) { screen = Screen.Home }
        // Positional arguments: channel selection opens the player, the next dismisses guide
        // errors, the trailing lambda goes back Home.
        Screen.Guide -> GuideScreen(uiState.channels, epgState, { screen = Screen.Player(it) }, model::dismissEpgError) { screen = Screen.Home }
        Screen.Settings -> SettingsScreen(
            state = uiState,
            accountState = accountState,
            epgState = epgState,
            lowSpecEnabled = lowSpecMode,
            onLowSpecModeChange = model::updateLowSpecMode,
            onBack = { screen = Screen.Home },
            onPairDevice = { model.startPairing(); screen = Screen.Pairing },
            onRefreshAccount = model::refreshAccount,
            onForgetDevice = model::forgetDevice,
            onAddEpg = { showEpgDialog = true },
            onRefreshEpg = model::refreshEpg,
            onRemoveEpg = model::removeEpg,
            onOpenGuide = { screen = Screen.Guide },
            onRefreshPlaylist = model::refreshPlaylist,
            onRemovePlaylist = model::removePlaylist,
            onClearProgress = model::clearProgress,
            onAddPlaylist = { showPlaylistDialog = true },
            onOpenWebsite = { path -> context.openWebsite(path) },
            onDismissError = model::clearError,
            hasDemo = uiState.demoMode,
            onLoadDemo = model::loadDemoLibrary,
            onRemoveDemo = model::removeDemoLibrary,
            billingState = premiumState,
            onBuyPremium = { model.buyPremium() },
            onRestorePurchases = { model.restorePremium() },
            updateState = updateState,
            onCheckForUpdate = { model.checkForUpdate() },
            onDownloadUpdate = model::downloadUpdate,
            onInstallUpdate = model::installUpdate,
            onDismissUpdateError = model::dismissUpdateError
        )
        // Leaving pairing via this back callback cancels the pairing before returning to Settings.
        Screen.Pairing -> PairingScreen(
            state = accountState,
            onStartPairing = model::startPairing,
            onDismissPairingError = model::dismissPairingError,
            onBack = { model.cancelPairing(); screen = Screen.Settings },
            onPaired = {
                model.acknowledgePairingSuccess()
                model.refreshAccount()
                screen = Screen.Settings
            }
        )
    }

    // Drawn after the screen so it overlays it; a URL import closes the dialog at once, without
    // waiting for loading to finish.
    if (showPlaylistDialog) {
        AddPlaylistDialog(
            loading = uiState.loading,
            onDismiss = { showPlaylistDialog = false },
            onAddUrl = { model.importFromUrl(it); showPlaylistDialog = false },
            onChooseFile = { documentPicker.launch(arrayOf("*/*")) }
        )
    }

    if (showEpgDialog) {
        AddEpgDialog(
            loading = epgState.loading,
            onDismiss = { showEpgDialog = false },
            onAddUrl = { model.importEpgFromUrl(it); showEpgDialog = false },
            onChooseFile = { epgPicker.launch(arrayOf("*/*")) }
        )
    }
}

// Failures (e.g. no browser installed) are silently ignored.
private fun Context.openWebsite(path: String) {
    // The path is appended directly to the base URL, so callers pass it with a leading slash; "/"
    // opens the site root.
    runCatching {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://media-portal.example$path")))
    }
}
