/*
 * Drives MainActivity under Robolectric to test the player screen: resuming a film at its saved
 * position, passing DRM settings to the media item, the error dialog with manual retry, and
 * automatic retry once the network is back. A local HTTP server on the loopback address sends a
 * WAV header and then blocks each request on a latch. The player therefore learns a duration but
 * never finishes loading, until @After releases the latch and stops the server. Tests store a
 * playlist before launch, open an entry by its text, take the Player from the PlayerView in the
 * window, and step the looper clock until a condition holds.
 */
package de.jalnonor.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import com.sun.net.httpserver.HttpServer
import de.jalnonor.app.data.PlaylistRepository
import de.jalnonor.app.model.Channel
import de.jalnonor.app.model.ChannelDrm
import de.jalnonor.app.model.DrmScheme
import de.jalnonor.app.model.MediaKind
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Depth-first search of the view tree for the first PlayerView; returns null when the tree holds
 * none.
 */
fun playerView(view: View): PlayerView? =
    view as? PlayerView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::playerView)

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1000dp")
class PlayerTest {
    // An empty compose rule, because the activity is started by ActivityScenario rather than by
    // the rule.
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule(order = -2)
    val drain = DrainMainLooper()

    // Serves the header of a 60 s WAV and then stalls, so the player knows the duration but never plays on.
    private var status = 200
    // Every 200 response blocks its handler thread on this latch, which close() releases.
    private val stall = CountDownLatch(1)
    private val wavHeader = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray())
        .putInt(36 + 480_000).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000)
        .putInt(8000).putShort(1).putShort(8).put("data".toByteArray()).putInt(480_000).array()
    // Binds to port 0 on the loopback address, so the system picks a free port, and film reads
    // that port back.
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        // Response length 0 makes HttpServer send a chunked body of unknown length, and -1 sends
        // no body. status is read on each request, so a test can change it between attempts.
        createContext("/") { exchange ->
            exchange.sendResponseHeaders(status, if (status == 200) 0 else -1)
            if (status == 200) exchange.responseBody.apply { write(wavHeader); flush() }.also { stall.await() }
            exchange.close()
        }
        start()
    }
    private val film =
        Channel("Film", "http://localhost:${server.address.port}/film.wav", null, "Kino", null, MediaKind.MOVIE)

    @After
    fun close() {
        // Releases blocked handlers before stopping, so the handler threads can finish.
        stall.countDown()
        server.stop(0)
    }

    // Stores the channels as the playlist, with no source URL and the label "Test", before
    // launching, so the activity finds them when it starts.
    private fun launch(vararg channels: Channel): ActivityScenario<MainActivity> {
        PlaylistRepository(app).savePlaylist(channels.toList(), null, "Test")
        return launchMain()
    }

    // Clicks the last node showing the name, waits for Compose to settle, and then reads the
    // player from the activity's window. The !! fails the test when no PlayerView is shown.
    private fun ActivityScenario<MainActivity>.open(name: String): Player {
        rule.onAllNodesWithText(name).onLast().performClick()
        rule.waitForIdle()
        var player: Player? = null
        onActivity { player = playerView(it.window.decorView)?.player }
        return player!!
    }

    private fun ActivityScenario<MainActivity>.back() {
        onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    // ExoPlayer's threads run on the looper clock, which moves only when the main looper idles for time.
    private fun idleUntil(condition: () -> Boolean) {
        // Allows at most 400 steps of 250 ms of looper time (100 s). The short real sleep gives
        // the player's other threads time to act between steps.
        repeat(400) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(5)
        }
        fail("condition not met")
    }

    // Substring match, so it also finds text that is part of a longer dialog message.
    private fun shows(text: String) =
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    // Builds the full dialog text expected for an http address: the reason, the http line, the
    // back hint, and with autoRetry a last line about restarting.
    private fun dialog(reason: String, autoRetry: Boolean = false) =
        "$reason\nDie Adresse ist unverschlüsselt (http).\nMit „Zurück“ geht es zur Senderliste." +
            if (autoRetry) "\nSobald die Verbindung wieder da ist, startet die Wiedergabe automatisch neu." else ""

    @Test
    fun movieLeftResumesAtItsPosition() {
        val drm = ChannelDrm(DrmScheme.WIDEVINE, "https://lizenz.example/wv", mapOf("X-Token" to "abc"))
        // The protected entry is opened only to read the DRM settings of its media item; its
        // playback is not checked.
        val live = Channel("Geschützt", "http://localhost:9/live.ts", null, "Live", null, MediaKind.LIVE, drm)
        launch(film, live).use { scenario ->
            val first = scenario.open("Film")
            // The duration is known only once the WAV header has been read, so seeking waits for
            // it.
            idleUntil { first.duration == 60_000L }
            first.seekTo(30_000)
            scenario.back()
            // Leaving the player stored the 30 000 ms position for the film's URL.
            assertEquals(30_000L, PlaylistRepository(app).progressFor(film.url))
            val again = scenario.open("Film")
            idleUntil { again.duration == 60_000L }
            // The reopened player starts at the stored position instead of at 0.
            assertEquals(30_000L, again.currentPosition)
            scenario.back()
            // The playlist's scheme, license address and headers reach the media item's DRM
            // configuration unchanged.
            val config = scenario.open("Geschützt").currentMediaItem!!.localConfiguration!!.drmConfiguration!!
            assertEquals(DrmScheme.WIDEVINE.uuid, config.scheme)
            assertEquals("https://lizenz.example/wv", config.licenseUri.toString())
            assertEquals(mapOf("X-Token" to "abc"), config.licenseRequestHeaders)
        }
    }

    @Test
    fun failedStreamShowsErrorAndRetryStartsAgain() {
        // With 404 the server sends no body, so the first attempt ends in the error dialog.
        status = 404
        launch(film).use { scenario ->
            val player = scenario.open("Film")
            idleUntil { shows("Wiedergabe nicht möglich") }
            val reason = "Der Server hat die Wiedergabe abgelehnt. Prüfe die Adresse des Senders."
            // A rejected request gives the server-side reason and no line about automatic retry.
            assertTrue(dialog(reason) in rule.screenTexts())
            // Only the next request succeeds. Reaching the 60 s duration after the click shows
            // that the retry started a new load.
            status = 200
            rule.onNodeWithText("Erneut versuchen").performClick()
            idleUntil { player.duration == 60_000L }
            assertFalse(shows("Wiedergabe nicht möglich"))
        }
    }

    @Test
    fun networkErrorRetriesByItselfOnceOnline() {
        // Nothing is expected to listen on port 9, so the connection fails and the error counts as
        // a network error.
        launch(film.copy(url = "http://localhost:9/film.wav")).use { scenario ->
            val player = scenario.open("Film")
            idleUntil { shows("Wiedergabe nicht möglich") }
            val reason = "Der Sender ist nicht erreichbar. Prüfe deine Internetverbindung."
            // For a network error the dialog promises an automatic restart.
            assertTrue(dialog(reason, autoRetry = true) in rule.screenTexts())
            // Robolectric's default network lacks INTERNET: offline, the app keeps waiting.
            rule.mainClock.advanceTimeBy(5_000)
            // While the network lacks INTERNET, 5 s of clock time bring no new attempt.
            assertEquals(Player.STATE_IDLE, player.playbackState)
            val cm = app.getSystemService(ConnectivityManager::class.java)!!
            val internet = ShadowNetworkCapabilities.newInstance()
            shadowOf(internet).addCapability(NET_CAPABILITY_INTERNET)
            // Adds INTERNET to the active network's capabilities, which is the change that
            // triggers the retry.
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)
            rule.mainClock.advanceTimeBy(5_000)
            // BUFFERING shows a new attempt began even though the address still cannot be reached,
            // and the dialog is gone.
            assertEquals(Player.STATE_BUFFERING, player.playbackState)
            assertFalse(shows("Wiedergabe nicht möglich"))
        }
    }
}
