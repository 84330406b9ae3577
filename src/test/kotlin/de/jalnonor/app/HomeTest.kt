/*
 * Drives MainActivity's home screen through Compose test nodes. Most tests use a stored playlist
 * with one live, one movie and one series entry. They cover search, kind filters, paging by 80,
 * favourites across a restart, the empty library with its add dialog and demo content, adding a
 * playlist by URL from TestServer, and the scene grid cap. launch() saves any channels before
 * starting a fresh activity, so the model finds them on start. close() shuts the last scenario
 * after each test.
 */
package de.jalnonor.app

import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import de.jalnonor.app.data.PlaylistRepository
import de.jalnonor.app.model.Channel
import de.jalnonor.app.model.MediaKind
import de.jalnonor.app.ui.HomeScreen
import de.jalnonor.app.ui.SceneEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Starts MainActivity after dropping lifecycle's static AndroidViewModelFactory, which otherwise
 * keeps the first test's Application and so hands every later MainViewModel that test's storage.
 */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule(order = -2)
    val drain = DrainMainLooper()

    private fun ch(name: String, group: String = "Sender", kind: MediaKind = MediaKind.LIVE) =
        Channel(name, "http://localhost/s/$name", null, group, null, kind)

    private val three = listOf(ch("Arte", "Kultur"), ch("Matrix", "Kino", MediaKind.MOVIE), ch("Dark", "Mystery", MediaKind.SERIES))

    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun close() {
        scenario?.close()
    }

    /** Stores [channels] if any, then starts MainActivity afresh (closing one already running). */
    private fun launch(channels: List<Channel> = emptyList()) {
        // With no channels nothing is saved, so a bare launch() restarts over whatever is already
        // stored.
        if (channels.isNotEmpty()) PlaylistRepository(app).savePlaylist(channels, "http://localhost/list.m3u", "Meine Liste")
        scenario?.close()
        scenario = launchMain()
    }

    /**
     * By default the text must match exactly; pass substring = true for partial matches.
     */
    private fun shows(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * The grid is the node with a scroll-to-index action. Lazy grid items off screen are not
     * composed, so they must be scrolled to before they can be found.
     */
    private val grid get() = rule.onNode(hasScrollToIndexAction())

    @Test
    fun storedPlaylistShowsOnHome() {
        launch(three)
        assertTrue(shows("Meine Liste") && shows("3 Einträge") && shows("EMPFOHLEN") && shows("Arte"))
        // Each kind's subtitle must be scrolled into view to be found. The grid then scrolls back
        // to the start before the button is clicked.
        listOf("Kultur · Live", "Kino · Film", "Mystery · Serie").forEach { grid.performScrollToNode(hasText(it)) }
        grid.performScrollToIndex(0)
        click("Playlist verwalten")
        rule.onNodeWithText("Einstellungen").assertExists()
    }

    @Test
    fun searchNarrowsByNameOrGroupAndResetBringsAllBack() {
        launch(three)
        val search = rule.onNode(hasSetTextAction())
        // "ark" occurs only in Dark. "  KINO " then matches the group Kino, so the query is
        // trimmed, case is ignored, and the header echoes it trimmed.
        search.performTextInput("ark")
        assertTrue(shows("1 Treffer für „ark“") && shows("Dark"))
        assertFalse(shows("Arte") || shows("Matrix"))
        search.performTextReplacement("  KINO ")
        assertTrue(shows("1 Treffer für „KINO“") && shows("Matrix"))
        search.performTextReplacement("zzz")
        assertTrue(shows("Keine Treffer"))
        click("Suche zurücksetzen")
        assertTrue(shows("3 Einträge") && shows("Arte"))
    }

    @Test
    fun filterChipNarrowsByKind() {
        launch(three)
        click("Film")
        assertTrue(shows("1 Einträge") && shows("Matrix"))
        assertFalse(shows("Arte") || shows("Dark"))
        // Serie replaces Film rather than adding to it.
        click("Serie")
        assertTrue(shows("Dark") && !shows("Matrix"))
        // Search and filter combine. Matrix is not a series, so nothing matches.
        rule.onNode(hasSetTextAction()).performTextInput("Matrix")
        assertTrue(shows("Keine Treffer"))
        click("Filter zurücksetzen")
        assertTrue(shows("3 Einträge"))
    }

    @Test
    fun showMoreRevealsEightyAtATimeUpToAll() {
        // With 170 entries, 80 show first, a click adds 80 more, and a second click adds the last
        // 10. After that no Weitere button is left.
        launch(List(170) { ch("Kanal %03d".format(it + 1)) })
        assertTrue(shows("80 von 170 Einträge"))
        grid.performScrollToNode(hasText("Weitere 80 Einträge anzeigen"))
        click("Weitere 80 Einträge anzeigen")
        grid.performScrollToNode(hasText("Weitere 10 Einträge anzeigen"))
        click("Weitere 10 Einträge anzeigen")
        grid.performScrollToNode(hasText("Kanal 170"))
        rule.onAllNodesWithText("Weitere", substring = true).assertCountEquals(0)
        grid.performScrollToIndex(0)
        assertTrue(shows("170 Einträge"))
    }

    @Test
    fun favoriteToggleSurvivesRestart() {
        launch(three)
        click("Film")
        // Only Matrix is visible under Film, so the single add button belongs to it.
        rule.onNodeWithContentDescription("Zu Favoriten hinzufügen").performClick()
        click("Favoriten")
        assertTrue(shows("1 Einträge") && shows("Matrix"))
        // Restart without saving anything new; the favourite must be read back from storage.
        launch()
        click("Favoriten")
        assertTrue(shows("1 Einträge") && shows("Matrix"))
        rule.onNodeWithContentDescription("Aus Favoriten entfernen").performClick()
        assertTrue(shows("Keine Treffer"))
        // Removing the only favourite leaves the stored favourites set empty.
        assertEquals(emptySet<String>(), PlaylistRepository(app).loadFavorites())
    }

    @Test
    @Config(qualifiers = DIALOG_WIDTH)
    fun emptyLibraryOffersAddAndDemo() {
        launch()
        click("Playlist hinzufügen")
        // Hinzufügen stays disabled while the address field is empty.
        rule.onNodeWithText("Hinzufügen").assertIsNotEnabled()
        click("Abbrechen")
        assertFalse(shows("M3U-Adresse"))
        click("Demo-Inhalte laden")
        awaitMain { shows("Demo-Modus: Es sind Beispielinhalte geladen.") }
        assertTrue(shows("Demo-Inhalte") && !shows("Noch keine Playlist"))
        click("Demo beenden")
        assertTrue(shows("Noch keine Playlist"))
    }

    @Test
    @Config(qualifiers = DIALOG_WIDTH)
    fun addPlaylistByUrlLoadsItAndReportsHttpErrors() = TestServer().use { server ->
        val url = server.put("/list.m3u", m3u("Eins" to "News", "Zwei" to "Kino"))
        launch()
        fun add(address: String) {
            rule.onNodeWithContentDescription("Playlist hinzufügen").performClick()
            rule.onNodeWithText("M3U-Adresse").performTextInput(address)
            click("Hinzufügen")
        }
        // A missing path must give the HTTP 404 message. The good URL is then entered with
        // surrounding spaces.
        add(server.url("/fehlt.m3u"))
        awaitMain { shows("Playlist nicht gefunden (HTTP 404). Prüfe die Adresse.") }
        add(" $url ")
        // Two entries mean the list loaded. The earlier 404 message must be gone, and the trimmed
        // URL is what gets stored as the source.
        awaitMain { shows("2 Einträge") }
        assertTrue(shows("localhost") && shows("Eins") && !shows("Noch keine Playlist"))
        assertFalse(shows("Playlist nicht gefunden (HTTP 404). Prüfe die Adresse."))
        assertEquals(url, PlaylistRepository(app).loadPlaylist().sourceUrl)
    }

    @Test
    fun sceneGridShowsNoMoreThanTheCap() {
        launch()
        val scenes = List(3) { SceneEntry("s$it", "Szene $it") }
        // HomeScreen gets three scenes and a cap of 2. Szene 0 and Szene 1 render, Szene 2 does
        // not, and the count line reports 2 of 3.
        scenario!!.onActivity { it.setContent { HomeScreen(scenes, 2, "", false, onOpenSettings = {}, onOpenScene = { _, _ -> }, onSceneQueryChange = {}) } }
        assertTrue(shows("Szene 1") && shows("2 von 3 Szenen angezeigt", substring = true))
        assertFalse(shows("Szene 2"))
    }
}
