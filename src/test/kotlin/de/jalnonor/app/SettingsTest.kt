/*
 * Drives the settings screen of MainActivity with Compose tests under Robolectric. Tests store a
 * playlist or flags first, then relaunch the activity and open settings from Home. They scroll the
 * tagged settings list to each control before using it and check both the screen and the
 * repositories. The one running scenario is kept in a field, so a relaunch and @After can close
 * it.
 */
package de.jalnonor.app

import android.app.ActivityManager
import android.content.Intent
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import de.jalnonor.app.data.PlaylistRepository
import de.jalnonor.app.data.SettingsRepository
import de.jalnonor.app.model.Channel
import de.jalnonor.app.model.MediaKind
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule(order = -2)
    val drain = DrainMainLooper()

    /**
     * A getter, so each use builds a new repository and reads storage afresh.
     */
    private val repo get() = PlaylistRepository(app)
    private val film = Channel("Matrix", "http://localhost/s/matrix", null, "Kino", null, MediaKind.MOVIE)

    /**
     * Stores two entries and a source URL, so the screens show a real playlist with "2 Einträge".
     */
    private fun seed() = repo.savePlaylist(
        listOf(Channel("Arte", "http://localhost/s/arte", null, "Kultur", null, MediaKind.LIVE), film),
        "http://localhost/list.m3u", "Meine Liste",
    )

    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun close() {
        scenario?.close()
    }

    /** Starts MainActivity afresh (closing one already running) and opens Settings from Home. */
    private fun openSettings() {
        // Closes any running activity first, so the new launch reads what the test stored since
        // then.
        scenario?.close()
        scenario = launchMain()
        rule.onNodeWithContentDescription("Einstellungen öffnen").performClick()
    }

    /**
     * Scrolls the settings list until a node with the text is shown, so it exists before it is
     * asserted or clicked. It fails when no such item exists.
     */
    private fun scrollTo(text: String) = rule.onNodeWithTag("settings-list").performScrollToNode(hasText(text))
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun tap(text: String) {
        scrollTo(text)
        // The second scroll brings the node itself into view within its parent before the click.
        rule.onNodeWithText(text).performScrollTo().performClick()
    }

    private fun back() {
        // Scrolls to the first item before pressing the back control.
        rule.onNodeWithTag("settings-list").performScrollToIndex(0)
        rule.onNodeWithContentDescription("Zurück").performClick()
    }

    @Test
    fun opensFromHomeWithItsCardsAndGoesBack() {
        openSettings()
        // Each card title must be reachable in the list, or scrollTo fails the test.
        listOf("Konto & Gerät", "Playlist", "Demo-Modus", "TV-Guide (XMLTV)", "Leistung & Cache", "Wiedergabe", "App-Update", "Über JalnoNor")
            .forEach(::scrollTo)
        back()
        assertTrue(shows("Noch keine Playlist"))
    }

    @Test
    fun lowSpecFollowsLowRamUntilChosenThenKeepsTheChoice() {
        // On a device reporting low RAM, the switch starts on without any stored choice.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setIsLowRamDevice(true)
        val toggle = { scrollTo("Low-Spec-Modus"); rule.onNodeWithText("Low-Spec-Modus") }
        openSettings()
        // Switching it off stores false, even though the device is still low-RAM.
        toggle().assertIsOn().performClick().assertIsOff()
        assertFalse(SettingsRepository(app).isLowSpecMode())
        openSettings()
        // After a relaunch the stored choice wins over the low-RAM default, and switching on
        // stores true.
        toggle().assertIsOff().performClick().assertIsOn()
        assertTrue(SettingsRepository(app).isLowSpecMode())
    }

    @Test
    fun clearProgressKeepsThePlaylist() {
        seed()
        repo.saveProgress(film.url, 20_000, 600_000)
        openSettings()
        tap("Wiedergabefortschritt löschen")
        assertTrue(shows("Der gespeicherte Wiedergabefortschritt wurde gelöscht."))
        assertEquals(0L, repo.progressFor(film.url))
        // Only progress was cleared: both playlist entries remain.
        assertEquals(2, repo.loadPlaylist().channels.size)
    }

    @Test
    fun websiteLinksStartViewIntents() {
        openSettings()
        mapOf(
            "Konto im Web verwalten" to "/dashboard", "Konto löschen" to "/account-deletion",
            "Website" to "/", "Datenschutz" to "/privacy", "Impressum" to "/imprint",
        ).forEach { (label, path) ->
            tap(label)
            // nextStartedActivity returns started intents in order and removes each, so each pass
            // reads the intent of its own tap.
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("https://media-portal.example$path", intent.dataString)
        }
    }

    @Test
    fun removePlaylistGoesThroughItsConfirmDialog() {
        seed()
        repo.toggleFavorite(film.url)
        openSettings()
        tap("Playlist entfernen")
        // Cancelling closes the dialog and leaves the two entries.
        rule.onNodeWithText("Abbrechen").performClick()
        assertFalse(shows("Playlist entfernen?"))
        assertTrue(shows("2 Einträge") && repo.loadPlaylist().channels.size == 2)
        tap("Playlist entfernen")
        // Confirming empties the playlist and the favorites, and settings then shows the
        // empty-playlist text.
        rule.onNodeWithText("Entfernen").performClick()
        assertTrue(shows("Noch keine Playlist eingerichtet"))
        assertTrue(repo.loadPlaylist().channels.isEmpty() && repo.loadFavorites().isEmpty())
        back()
        assertTrue(shows("Noch keine Playlist"))
    }
}
