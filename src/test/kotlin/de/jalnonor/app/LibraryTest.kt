/*
 * Tests the main view model's library handling through a test HTTP server and the app's own
 * storage: playlist import by URL and by file, refresh, removal, EPG import, the demo library,
 * favorites and playback progress. Each test builds a view model, starts an action, waits until
 * the state's loading flag clears, and then checks the state. Persistence is checked by building a
 * second view model on the same app, which must start with the state the first one left.
 */
package de.jalnonor.app

import android.net.Uri
import de.jalnonor.app.model.MediaKind
import java.io.File
import java.io.IOException
import java.io.StringReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * Order -2 places this rule outside any rule with a higher order, so its work wraps the whole
     * test.
     */
    @get:Rule(order = -2)
    val drain = DrainMainLooper()

    /**
     * JUnit creates a new instance for each test, so each test gets its own server, and close()
     * shuts it after the test.
     */
    private val server = TestServer()

    @After
    fun close() = server.close()

    /**
     * Runs an asynchronous view-model action and then waits on the main thread until
     * uiState.loading is false. It returns the same view model, so calls can be chained and the
     * state read afterwards.
     */
    private fun MainViewModel.load(action: MainViewModel.() -> Unit) =
        apply { action(); awaitMain { !uiState.loading } }

    private fun MainViewModel.names() = uiState.channels.map { it.name }

    /**
     * Serves the given name-to-group pairs as an M3U at /list.m3u and imports that URL into a
     * fresh view model. Each call overwrites the served list.
     */
    private fun imported(vararg entries: Pair<String, String>) =
        MainViewModel(app).load { importFromUrl(server.put("/list.m3u", m3u(*entries))) }

    @Test
    fun importsPlaylistByUrl() {
        val vm = imported("Das Erste" to "News", "Tatort" to "Filme")
        assertEquals(listOf("Das Erste", "Tatort"), vm.names())
        // The group decides the kind: the "News" entry becomes LIVE and the "Filme" entry becomes
        // MOVIE.
        assertEquals(listOf(MediaKind.LIVE, MediaKind.MOVIE), vm.uiState.channels.map { it.kind })
        // For a URL import the label is the server's host, here "localhost".
        assertEquals(server.url("/list.m3u") to "localhost", vm.uiState.sourceUrl to vm.uiState.sourceLabel)
        assertNull(vm.uiState.error)
        // A new view model starts with the same channels, so the import was stored and not only
        // held in memory.
        assertEquals(vm.uiState.channels, MainViewModel(app).uiState.channels)
    }

    @Test
    fun failedImportShowsErrorKeepsListAndClears() {
        // The second import hits a path that was never served, so it gets a 404 while the first
        // list stays loaded.
        val vm = imported("A" to "News").load { importFromUrl(server.url("/fehlt.m3u")) }
        assertEquals("Playlist nicht gefunden (HTTP 404). Prüfe die Adresse.", vm.uiState.error)
        assertEquals(listOf("A"), vm.names())
        vm.clearError()
        assertNull(vm.uiState.error)
    }

    @Test
    fun importFailuresGiveTheirMessages() {
        val vm = MainViewModel(app)
        // Each status gets its own path ("/e403.m3u" and so on). The same view model is reused, so
        // each import replaces the previous error.
        fun errorFor(body: String, status: Int = 200) =
            vm.load { importFromUrl(server.put("/e$status.m3u", body, status)) }.uiState.error
        assertEquals("Playlist: Zugriff verweigert (HTTP 403). Prüfe die Zugangsdaten in der Adresse.", errorFor("x", 403))
        assertEquals("Playlist: Der Server meldet einen Fehler (HTTP 503). Versuche es später erneut.", errorFor("x", 503))
        assertEquals("Playlist konnte nicht geladen werden (HTTP 410).", errorFor("x", 410))
        // A header-only list and an HTML body sent with 201 both read as a successful download and
        // fail only because no entry can be played.
        assertEquals("Die Playlist enthält keine abspielbaren Einträge.", errorFor("#EXTM3U\n"))
        assertEquals("Die Playlist enthält keine abspielbaren Einträge.", errorFor("<html>Fehler</html>", 201))
        // The server is started and closed at once, so its URL refuses connections and the generic
        // network message is expected.
        val closed = TestServer().run { close(); url("/list.m3u") }
        vm.load { importFromUrl(closed) }
        val fallback = "Die Playlist konnte nicht geladen werden. Prüfe die Adresse und die Internetverbindung."
        assertEquals(fallback, vm.uiState.error)
        vm.load { importFromUri(Uri.fromFile(File(app.cacheDir, "fehlt.m3u"))) }
        assertEquals(fallback, vm.uiState.error)
        // Exactly 1 000 000 characters pass. One more character throws, and the label "Playlist"
        // appears in the message.
        assertEquals("x".repeat(1_000_000), vm.readLimited(StringReader("x".repeat(1_000_000)), 1_000_000, "Playlist"))
        val tooBig = assertThrows(IOException::class.java) {
            vm.readLimited(StringReader("x".repeat(1_000_001)), 1_000_000, "Playlist")
        }
        assertEquals("Playlist ist zu groß (mehr als 1 MB).", tooBig.message)
        // No import on this view model ever succeeded, so the channel list is still empty after
        // every failure.
        assertTrue(vm.uiState.channels.isEmpty())
    }

    @Test
    fun importsPlaylistFile() {
        val file = File(app.cacheDir, "meine.m3u").apply { writeText(m3u("A" to "News", "B" to "Serien")) }
        val vm = MainViewModel(app).load { importFromUri(Uri.fromFile(file)) }
        assertEquals(listOf("A", "B"), vm.names())
        // A file import stores no source URL and uses the file name as its label.
        assertEquals(null to "meine.m3u", vm.uiState.sourceUrl to vm.uiState.sourceLabel)
    }

    @Test
    fun refreshReloadsTheSameAddress() {
        val vm = imported("A" to "News")
        // Replaces the served list at the same path, so the refresh below can only find "B" by
        // downloading the stored address again.
        server.put("/list.m3u", m3u("A" to "News", "B" to "News"))
        vm.load { refreshPlaylist() }
        assertEquals(listOf("A", "B"), vm.names())
        assertEquals(server.url("/list.m3u"), vm.uiState.sourceUrl)
    }

    @Test
    fun removeForgetsPlaylistAndFavorites() {
        val vm = imported("A" to "News")
        vm.toggleFavorite(vm.uiState.channels[0])
        vm.removePlaylist()
        // Removal also drops the favorite set just before, since it must reset the view model and
        // a freshly built one to the default AppUiState.
        assertEquals(AppUiState(), vm.uiState)
        assertEquals(AppUiState(), MainViewModel(app).uiState)
    }

    @Test
    fun importsEpgByUrlAndKeepsItOnBadFile() {
        val xml = "<tv><channel id=\"a\"><display-name>Eins</display-name></channel><programme channel=\"a\" " +
            "start=\"20240101120000 +0000\" stop=\"20240101130000 +0000\"><title>News</title></programme></tv>"
        val url = server.put("/epg.xml", xml)
        val vm = MainViewModel(app)
        // Waits on epgState.loading rather than uiState.loading, since the EPG import has its own
        // state.
        fun epg(address: String) = vm.apply { importEpgFromUrl(address); awaitMain { !epgState.loading } }.epgState
        assertEquals(listOf("Eins" to "News"), epg(url).programmes.map { it.channelName to it.title })
        assertEquals(url, vm.epgState.sourceUrl)
        assertEquals(vm.epgState.programmes, MainViewModel(app).epgState.programmes)
        // The malformed XML sets an error, but the one programme from the earlier import remains.
        val broken = epg(server.put("/bad.xml", "<tv><programme"))
        assertEquals("Das EPG konnte nicht geladen werden. Prüfe die Adresse und das XMLTV-Format.", broken.error)
        assertEquals(1, broken.programmes.size)
    }

    @Test
    fun demoLoadsMatchingGuideAndRemovesBoth() {
        // Waits on demoMode, because the demo load is checked by that flag rather than by loading.
        val vm = MainViewModel(app).apply { loadDemoLibrary(); awaitMain { uiState.demoMode } }
        val kinds = vm.uiState.channels.groupingBy { it.kind }.eachCount()
        assertEquals(mapOf(MediaKind.LIVE to 3, MediaKind.MOVIE to 2, MediaKind.SERIES to 1), kinds)
        val live = vm.uiState.channels.filter { it.kind == MediaKind.LIVE }.map { it.tvgId }.toSet()
        assertEquals(9, vm.epgState.programmes.size)
        // The demo guide covers exactly the tvg ids of the three live entries, with nine
        // programmes in all.
        assertEquals(live, vm.epgState.programmes.map { it.channelId }.toSet())
        vm.removeDemoLibrary()
        val next = MainViewModel(app)
        assertEquals(AppUiState() to EpgUiState(), vm.uiState to vm.epgState)
        assertEquals(AppUiState() to EpgUiState(), next.uiState to next.epgState)
    }

    @Test
    fun favoritesAndProgressOutliveTheViewModel() {
        val vm = imported("Live" to "News", "Film" to "Filme", "Folge" to "Serien")
        val channels = vm.uiState.channels
        vm.toggleFavorite(channels[0])
        vm.toggleFavorite(channels[1])
        // A second toggle removes the entry again, so only the first channel stays a favorite.
        vm.toggleFavorite(channels[1])
        channels.forEach { vm.saveProgress(it, 60_000, 600_000) }
        val next = MainViewModel(app)
        assertEquals(setOf(channels[0].url), next.uiState.favorites)
        // The same 60 000 of 600 000 ms was saved for all three, but the live entry reads back 0
        // while the film and the episode keep their position.
        assertEquals(listOf(0L, 60_000L, 60_000L), channels.map(next::progressFor))
    }
}
