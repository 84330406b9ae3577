/*
 * Plays one Channel full screen with a Media3 ExoPlayer shown in a PlayerView, and keeps its watch
 * progress in step with MainViewModel. The player is built from a MediaItem, carrying DRM settings
 * when the channel has them, and is rebuilt whenever the media item or the large-buffer choice
 * changes. A listener turns player errors into the overlay message and, for network errors, bumps
 * retrySignal, which drives a polling retry effect. Other effects keep the screen awake with
 * system bars hidden, seek to a resume position and save progress while playing. On disposal they
 * save and sync progress before the player is released.
 */
package de.jalnonor.app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import de.jalnonor.app.MainViewModel
import de.jalnonor.app.data.AppLog
import de.jalnonor.app.data.PlaybackErrors
import de.jalnonor.app.data.PlaybackRetry
import de.jalnonor.app.data.ResilientLoadErrorPolicy
import de.jalnonor.app.data.resumeStart
import de.jalnonor.app.model.Channel
import de.jalnonor.app.ui.theme.foreground
import de.jalnonor.app.ui.theme.ink
import de.jalnonor.app.ui.theme.muted
import de.jalnonor.app.ui.theme.panel
import kotlinx.coroutines.delay

@Composable
fun PlayerScreen(channel: Channel, viewModel: MainViewModel, largeBuffer: Boolean, onBack: () -> Unit) {
    val context = LocalContext.current
    // error holds the overlay text, and the overlay shows whenever it is non-null. autoRetries
    // counts automatic retries since the last READY state. retrySignal only ever grows, and each
    // change restarts the retry effect below.
    var error by remember { mutableStateOf<String?>(null) }
    var autoRetries by remember { mutableStateOf(0) }
    var retrySignal by remember { mutableStateOf(0) }
    // Keyed on the URL, so stored progress is read once per stream and becomes the start position
    // given to setMediaItem.
    val startPosition = remember(channel.url) {
        viewModel.progressFor(channel)
    }
    // Rebuilt only when the URL or the DRM settings change; that in turn rebuilds the player,
    // which is keyed on this item.
    val mediaItem = remember(channel.url, channel.drm) {
        val builder = MediaItem.Builder().setUri(channel.url)
        // DRM-Streams brauchen ein MediaItem mit DrmConfiguration.
        channel.drm?.let { drm ->
            builder.setDrmConfiguration(
                MediaItem.DrmConfiguration.Builder(drm.scheme.uuid)
                    .setLicenseUri(drm.licenseUrl)
                    .setLicenseRequestHeaders(drm.headers)
                    .build()
            )
        }
        builder.build()
    }
    // A fresh ExoPlayer for each mediaItem and largeBuffer pair. The previous instance is released
    // by the DisposableEffect keyed on player, and the AndroidView update block points the view at
    // the new one.
    val player = remember(mediaItem, largeBuffer) {
        val renderersFactory = DefaultRenderersFactory(context)
            .setEnableDecoderFallback(true) // schwaches/fehlerhaftes HW-Decoding → Software
        // Load errors from media sources are handed to ResilientLoadErrorPolicy to decide on
        // retries.
        val mediaSourceFactory = DefaultMediaSourceFactory(context)
            .setLoadErrorHandlingPolicy(ResilientLoadErrorPolicy())
        val builder = ExoPlayer.Builder(context, renderersFactory).setMediaSourceFactory(mediaSourceFactory)
        // With largeBuffer the load control keeps 10 to 25 seconds buffered. It starts playback
        // after 1 second is buffered and resumes after a rebuffer once 2 seconds are buffered.
        // Otherwise the library defaults apply.
        if (largeBuffer) {
            builder.setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                        /* minBufferMs = */ 10_000,
                        /* maxBufferMs = */ 25_000,
                        /* bufferForPlaybackMs = */ 1_000,
                        /* bufferForPlaybackAfterRebufferMs = */ 2_000,
                    )
                    .build()
            )
        }
        // Preparing inside remember starts playback as soon as the player exists, from
        // startPosition in milliseconds.
        builder.build().apply {
            setMediaItem(mediaItem, startPosition)
            prepare()
            playWhenReady = true
        }
    }

    // Remembered per player, so the add and the remove in the DisposableEffect below receive the
    // same listener instance.
    val playerListener = remember(player) {
        object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Reaching READY resets the automatic retry budget, so a stream that recovers gets
                // its full retries again on its next failure.
                if (playbackState == Player.STATE_READY) autoRetries = 0
            }

            override fun onPlayerError(playerError: PlaybackException) {
                val drm = channel.drm?.scheme?.label ?: "keins"
                AppLog.error("player", playerError, "${AppLog.redactUrl(channel.url)} drm=$drm")
                val retryable = PlaybackRetry.isNetworkError(playerError.errorCode)
                // A retry is scheduled only for network error codes, and only while
                // canRetryAutomatically still allows the current count. In that case the message
                // gets PlaybackRetry.HINT on a second line.
                val willAutoRetry = retryable && PlaybackRetry.canRetryAutomatically(autoRetries)
                val hint = PlaybackErrors.describe(
                    playerError.errorCode,
                    playerError.localizedMessage,
                    channel.drm != null,
                    channel.url.startsWith("http://", ignoreCase = true),
                )
                error = hint + if (willAutoRetry) {
                    "\n" + PlaybackRetry.HINT
                } else ""
                // Incrementing retrySignal relaunches the retry effect. For other errors the
                // overlay stays until the user acts.
                if (willAutoRetry) retrySignal += 1
            }
        }
    }
    // The activity may be null, in which case each window step below is skipped by the ?. calls.
    val activity = remember(context) { context.findActivity() }
    // While this screen is shown the display stays on and the system bars are hidden, reappearing
    // briefly on swipe. onDispose undoes both, so later screens get their bars back.
    DisposableEffect(activity) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val controller = activity?.window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller?.hide(WindowInsetsCompat.Type.systemBars())
        onDispose {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            controller?.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    // On disposal, progress is first saved and synced from the player's position and duration;
    // only then is the listener detached and the player released. Because the key is the player,
    // this also runs for the old instance whenever a rebuilt player replaces it.
    DisposableEffect(player, playerListener) {
        player.addListener(playerListener)
        onDispose {
            viewModel.saveProgress(channel, player.currentPosition, player.duration)
            viewModel.syncWatchProgress(channel, player.currentPosition, player.duration)
            player.removeListener(playerListener)
            player.release()
        }
    }
    // Each retrySignal change cancels any earlier run and starts a new one; the initial 0 does
    // nothing. After POLL_MS the run stops if the error was already cleared, for example by the
    // manual button. If the device is online it counts the attempt and prepares and plays again;
    // otherwise it bumps retrySignal to poll once more.
    LaunchedEffect(retrySignal) {
        if (retrySignal == 0) return@LaunchedEffect
        delay(PlaybackRetry.POLL_MS)
        if (error == null) return@LaunchedEffect
        if (PlaybackRetry.isOnline(context)) { autoRetries += 1; error = null; player.prepare(); player.play() }
        else retrySignal += 1
    }
    // Combines local progress with remoteResumePosition through resumeStart. It seeks only when
    // the result is past 5 seconds and more than 5 seconds ahead of the current position. For
    // example, start 60_000 with current 2_000 seeks, while start 6_000 with current 3_000 does
    // not, since 6_000 is not above 8_000.
    LaunchedEffect(player, channel.url) {
        val remote = viewModel.remoteResumePosition(channel)
        val start = resumeStart(viewModel.progressFor(channel), remote)
        if (start > 5_000 && start > player.currentPosition + 5_000) player.seekTo(start)
    }
    LaunchedEffect(player) {
        // Every 5 seconds, and only while the player is playing with a positive duration, progress
        // is saved. tick counts those saves, so every sixth one, about 30 seconds of playing time,
        // also syncs. The loop ends only when the effect is cancelled along with its player.
        var tick = 0
        while (true) {
            delay(5_000)
            if (player.isPlaying && player.duration > 0L) {
                viewModel.saveProgress(channel, player.currentPosition, player.duration)
                tick += 1
                if (tick % 6 == 0) viewModel.syncWatchProgress(channel, player.currentPosition, player.duration)
            }
        }
    }

    BackHandler(onBack = onBack)
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        // The factory attaches the player and configures the controls once: they hide 3.5 seconds
        // after showing, and buffering shows only while playing. update reattaches the player
        // because a rebuilt player must reach the same view.
        AndroidView(
            factory = { viewContext -> PlayerView(viewContext).apply { this.player = player; useController = true; controllerAutoShow = true; controllerShowTimeoutMs = 3_500; setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING); resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT; setBackgroundColor(Color.Black.toArgb()) } },
            update = { view -> view.player = player },
            modifier = Modifier.fillMaxSize(),
        )
        // The top bar lies over the video on a gradient from mostly opaque black to clear. It is
        // padded by WindowInsets.safeDrawing so the content stays out of system areas.
        Row(
            Modifier.fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.82f),
                    Color.Transparent)))
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack, modifier = Modifier.clip(CircleShape)
                .background(ink.copy(alpha = 0.45f))) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Zurück", tint = foreground)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(channel.name, color = foreground, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("${channel.group} · ${channel.kind.label}", color = muted, fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Drawn last in the Box, this overlay covers both the video and the top bar while error is
        // set.
        error?.let { message ->
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.78f)),
                contentAlignment = Alignment.Center) {
                Column(Modifier.padding(24.dp).clip(RoundedCornerShape(24.dp)).background(panel)
                    .padding(22.dp)) {
                    Text("Wiedergabe nicht möglich", color = foreground,
                        style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.height(8.dp))
                    Text(message, color = muted, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(18.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                        // The manual retry resets the automatic budget to zero and clears error.
                        // Clearing error also makes a pending automatic run stop after its delay.
                        val retry = { autoRetries = 0; error = null; player.prepare(); player.play() }
                        PrimaryAction("Erneut versuchen", retry, icon = Icons.Rounded.Replay)
                        SecondaryAction("Zurück", onBack)
                    }
                }
            }
        }
    }
}

/**
 * Follows baseContext through ContextWrapper layers until an Activity appears. Returns null when
 * the chain ends in a context that is not a wrapper.
 */
private fun Context.findActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

// Zurück-Schaltfläche über dem Player
@Composable
fun PlayerBackButton(onBack: () -> Unit) {
    // The same back action as the top bar button, but with a plain white tint and no circular
    // background.
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Zurück zur Bibliothek", tint = Color.White)
    }
}
