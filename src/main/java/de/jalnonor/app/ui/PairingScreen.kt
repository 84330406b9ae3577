package de.jalnonor.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalnonor.app.AccountUiState
import de.jalnonor.app.data.DeviceIdentity
import de.jalnonor.app.ui.theme.cyan
import de.jalnonor.app.ui.theme.foreground
import de.jalnonor.app.ui.theme.line
import de.jalnonor.app.ui.theme.muted
import de.jalnonor.app.ui.theme.panel
import de.jalnonor.app.ui.theme.panel2

/**
 * Bildschirm zum Koppeln des Geräts: Kopplungscode anfordern, anzeigen und
 * kopieren, Zurück, Abbrechen, automatischer `onPaired`-Sprung sobald Account
 * oder Erfolgsmarker gesetzt sind, Fehler-Banner mit Dismiss.
 */
@Composable
fun PairingScreen(
    state: AccountUiState,
    onStartPairing: () -> Unit,
    onDismissPairingError: () -> Unit,
    onBack: () -> Unit,
    onPaired: () -> Unit,
    showPremiumHint: Boolean = true,
) {
    val ctx = LocalContext.current
    // The clipboard service is looked up once per context. The safe cast yields null if the
    // service is missing, and then the copy button skips the clipboard write.
    val clipboard = remember(ctx) { ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager }
    // This is plain `remember`, so the flag survives recomposition but not recreation of the
    // screen. Only the "Neuer Code" button sets it back to false.
    var copied by remember { mutableStateOf(false) }

    // Sobald ein Konto vorliegt (oder Erfolg gemeldet wird), springen wir zurück.
    LaunchedEffect(state.account, state.pairedSuccessfully) {
        if (state.account != null || state.pairedSuccessfully) onPaired()
    }

    // Zurück = Abbrechen.
    BackHandler(onBack = onBack)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(screenBackground),
        contentAlignment = Alignment.TopStart,
    ) {
        // The safe-drawing inset padding is applied before verticalScroll, so the scrollable area
        // stays clear of the system bars. The 20.dp padding comes after it and scrolls with the
        // content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                AppIconButton(Icons.AutoMirrored.Rounded.ArrowBack, "Zurück", onBack)
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the title column all the width left over, which keeps BrandMark
                // pinned to the right end of the row.
                Column(Modifier.weight(1f)) {
                    Text("Gerät koppeln", style = MaterialTheme.typography.headlineMedium, color = foreground)
                    Text("JalnoNor-Konto und Gerätestatus", fontSize = 12.sp, color = muted)
                }
                BrandMark(size = 36.dp)
            }
            Spacer(Modifier.height(24.dp))

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(24.dp))
                    .background(panel)
                    .padding(22.dp),
            ) {
                Text("So funktioniert die Kopplung", style = MaterialTheme.typography.titleLarge, color = foreground)
                Spacer(Modifier.height(8.dp))
                Text(
                    "Öffne tvlink.example/activate auf deinem Handy, melde dich an und gib den Code ein. Der Code ist nur wenige Minuten gültig.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = muted,
                )
                Spacer(Modifier.height(22.dp))

                // Copying the property into a local val lets the `pairing != null` branch use the
                // code as non-null, including inside the copy click lambda.
                val pairing = state.pairing
                // The branches are checked in order. A present code wins over the busy flag, busy
                // wins over the request button, and the button needs no error. Example: pairing
                // null, busy false and an error set matches no branch. Only the error block below
                // is then shown, with its own retry button.
                when {
                    pairing != null -> {
                        Text("DEIN KOPPLUNGSCODE", fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.6.sp, color = cyan)
                        Spacer(Modifier.height(8.dp))
                        // SelectionContainer lets the user select the code text directly, as well
                        // as using the copy button.
                        SelectionContainer {
                            Text(
                                pairing.code,
                                fontSize = 34.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace,
                                letterSpacing = 2.sp,
                                color = Color.White,
                            )
                        }
                        Spacer(Modifier.height(12.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The label follows the copied flag. After one click it reads "Code
                            // kopiert" until a new code is requested through "Neuer Code".
                            PrimaryAction(
                                text = if (copied) "Code kopiert" else "Code kopieren",
                                onClick = {
                                    clipboard?.setPrimaryClip(
                                        ClipData.newPlainText("JalnoNor Kopplungscode", pairing.code),
                                    )
                                    copied = true
                                },
                                icon = Icons.Rounded.ContentCopy,
                            )
                            // The copied flag is cleared before the new request, so the label fits
                            // the code that comes next. While pairingBusy is true the button is
                            // disabled, which blocks repeated requests.
                            SecondaryAction("Neuer Code", { copied = false; onStartPairing() }, icon = Icons.Rounded.Refresh, enabled = !state.pairingBusy)
                        }
                        Spacer(Modifier.height(18.dp))
                        // Inside this branch a code is already shown. So a busy flag here means
                        // waiting for confirmation, not requesting a code, and the text and linear
                        // bar say so.
                        if (state.pairingBusy) {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = cyan, trackColor = line)
                            Spacer(Modifier.height(7.dp))
                            Text("Warte auf Bestätigung auf tvlink.example/activate …", style = MaterialTheme.typography.bodyMedium, color = muted)
                        }
                    }
                    // Busy without a code means the code request itself is still running, so a
                    // spinner stands in for the code.
                    state.pairingBusy -> {
                        CircularProgressIndicator(modifier = Modifier.padding(8.dp), color = cyan)
                        Spacer(Modifier.height(10.dp))
                        Text("Kopplungscode wird angefordert …", color = muted)
                    }
                    state.pairingError == null -> {
                        PrimaryAction("Kopplungscode anfordern", onStartPairing, modifier = Modifier.fillMaxWidth())
                    }
                }

                // This block sits outside the when. A banner and retry button can appear below a
                // displayed code, as well as in the case where no branch matched.
                if (state.pairingError != null) {
                    Spacer(Modifier.height(14.dp))
                    // Dismissing the banner only calls onDismissPairingError. Whether the banner
                    // goes away depends on the caller clearing pairingError in the state.
                    ErrorBanner(state.pairingError, onDismissPairingError)
                    Spacer(Modifier.height(10.dp))
                    // The retry button has no enabled check, unlike "Neuer Code". It stays
                    // clickable while pairingBusy is true.
                    SecondaryAction("Neuen Code anfordern", onStartPairing, icon = Icons.Rounded.Refresh)
                }

                Spacer(Modifier.height(22.dp))
                // DeviceIdentity.name() is called again each time this text is recomposed.
                Text("Gerät: ${DeviceIdentity.name()}", style = MaterialTheme.typography.labelMedium, color = muted)
            }

            Spacer(Modifier.height(14.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(panel2)
                    .padding(15.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // This draws a 6.dp dot. The 99.dp corner radius is larger than half its size, so
                // the clip makes a full circle. The 5.dp top padding lines it up with the first
                // line of the hint text.
                Box(
                    modifier = Modifier
                        .padding(top = 5.dp)
                        .width(6.dp)
                        .height(6.dp)
                        .clip(RoundedCornerShape(99.dp))
                        .background(cyan),
                )
                Spacer(Modifier.width(10.dp))
                // showPremiumHint picks between two texts that differ only in their last sentence,
                // whether premium status is mentioned.
                Text(
                    if (showPremiumHint)
                        "Die Kopplung ist optional. Deine Playlist und die Wiedergabe funktionieren auch ohne Konto. Das Konto wird für Geräteverwaltung und Premium-Status benötigt."
                    else
                        "Die Kopplung ist optional. Deine Playlist und die Wiedergabe funktionieren auch ohne Konto. Das Konto wird für die Geräteverwaltung benötigt.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = muted,
                )
            }

            Spacer(Modifier.height(20.dp))
            // Cancelling is the same as going back. Any stop of a pending pairing is left to the
            // onBack callback, because no state is changed here.
            SecondaryAction("Abbrechen", onBack, modifier = Modifier.fillMaxWidth())
        }
    }
}
