/*
 * Tests pairing, account refresh, managed playlists, premium restore and watch-progress sync of
 * MainViewModel against BackendStandIn. Before each test the backend's base URL is put into a
 * system property, and after it the old value comes back. Tests either drive the UI through
 * MainActivity or build a MainViewModel directly. pair() completes pairing through JalnoNorApi and
 * stores the token, so a model built afterwards starts paired. awaitPolls advances the main
 * looper's clock by one second on each check, so the pairing poll's delay falls due without real
 * waiting.
 */
package de.jalnonor.app

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import de.jalnonor.app.billing.PremiumBillingState
import de.jalnonor.app.data.JalnoNorApi
import de.jalnonor.app.data.SecureTokenStore
import de.jalnonor.app.model.Channel
import de.jalnonor.app.model.MediaKind
import de.jalnonor.stubs.BackendStandIn
import de.jalnonor.stubs.KeystoreStandIn
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * System property that setUp points at the current backend's base URL and tearDown restores.
 */
private const val API = "jalnonor.apiBaseUrl"
private const val EMAIL = "zuschauer@example.org"

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * In JUnit a lower order means an outer rule, so -2 wraps DrainMainLooper around the compose
     * rule, which has the default order.
     */
    @get:Rule(order = -2)
    val drain = DrainMainLooper()
    private val savedUrl = System.getProperty(API)
    /**
     * This is a var because expiredPairingCodeEndsWithError swaps in a backend whose codes expire
     * after 1 ms.
     */
    private var backend = BackendStandIn()
    private val movie = Channel("Film", "http://localhost/film.mp4", null, "Filme", null, MediaKind.MOVIE)

    @Before
    fun setUp() {
        // Installed before any SecureTokenStore is used, whether by pair() or by a model's
        // secureStore.
        KeystoreStandIn.install()
        System.setProperty(API, backend.baseUrl)
    }

    @After
    fun tearDown() {
        // Some tests close the backend themselves, so a failure from closing it again must not
        // fail tearDown.
        runCatching { backend.close() }
        System.setProperty(API, savedUrl)
    }

    private fun model(paired: Boolean = false): MainViewModel {
        // The token is stored before the model is built, so the model starts with a paired
        // account.
        if (paired) pair()
        return MainViewModel(app)
    }

    // Pairs through the API without waiting out the poll interval and stores the token.
    private fun pair() = runBlocking {
        val api = JalnoNorApi(backend.baseUrl)
        // The code is claimed before the single poll, so pollPairing can return the activation
        // token without repeated polling.
        val session = api.requestPairing("Testgerät", "android", "1.6.0")
        backend.claim(session.code)
        SecureTokenStore(app).saveToken(api.pollPairing(session.requestId, session.pollToken).activationToken!!)
    }

    // Advances the main looper's clock so the pairing poll's delay falls due.
    private fun awaitPolls(condition: () -> Boolean) = awaitMain {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        condition()
    }

    private fun awaitPremium(state: PremiumBillingState, model: MainViewModel) = awaitMain { model.premiumState.value == state }

    @Test
    fun pairingScreenShowsCodeAndSettingsTheClaimedAccount() {
        launchMain().use { scenario ->
            lateinit var model: MainViewModel
            scenario.onActivity { model = ViewModelProvider(it)[MainViewModel::class.java] }
            rule.onAllNodesWithContentDescription("Einstellungen öffnen").onFirst().performClick()
            rule.onNodeWithText("Gerät koppeln").performClick()
            awaitMain { model.accountState.pairing != null }
            val code = model.accountState.pairing!!.code
            rule.onNodeWithText(code).assertExists()
            // Polls run for 300 ms of wall time before the code is claimed. By then the model must
            // still be busy and show no error.
            val end = System.currentTimeMillis() + 300
            awaitPolls { System.currentTimeMillis() > end }
            assertTrue(model.accountState.pairingBusy)
            assertNull(model.accountState.pairingError)

            // claim returns true for a live code. The next advanced poll then completes pairing
            // and stores the token.
            assertTrue(backend.claim(code))
            awaitPolls { model.accountState.account != null }
            assertNotNull(model.secureStore.loadToken())
        }
        // The next start refreshes the account from the stored token; Settings shows it.
        launchMain().use {
            rule.onAllNodesWithContentDescription("Einstellungen öffnen").onFirst().performClick()
            // waitUntil checks for up to 10 000 ms, because the email only appears once the
            // account refresh on start has finished.
            rule.waitUntil(10_000) { rule.onAllNodesWithText(EMAIL).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("Gerät ist mit deinem JalnoNor-Konto verbunden").assertExists()
        }
    }

    @Test
    fun expiredPairingCodeEndsWithError() {
        // The backend is replaced with one whose codes live 1 ms. setUp runs again so the property
        // points at the new base URL.
        backend.close()
        backend = BackendStandIn(codeTtlMs = 1)
        setUp()
        val model = model()
        model.startPairing()
        awaitMain { model.accountState.pairing != null }
        // The 5 ms sleep ensures the 1 ms code has expired before the next poll runs.
        Thread.sleep(5)
        awaitPolls { model.accountState.pairingError != null }
        assertEquals("Der Kopplungscode ist abgelaufen. Bitte fordere einen neuen Code an.", model.accountState.pairingError)
        assertFalse(model.accountState.pairingBusy)
        assertNull(model.accountState.account)
        assertNull(model.secureStore.loadToken())
    }

    @Test
    fun refreshShowsChangesAndErrorsAndForgetUnpairs() {
        val model = model(paired = true)
        awaitMain { model.accountState.account != null }
        assertFalse(model.accountState.account!!.premiumActive)
        backend.setPremium(EMAIL, true)
        model.refreshAccount()
        awaitMain { model.accountState.account?.premiumActive == true }

        // With the backend closed, the refresh fails. The model reports the unreachable error but
        // keeps the last known account and email.
        backend.close()
        model.refreshAccount()
        awaitMain { !model.accountState.loading }
        assertEquals("JalnoNor ist gerade nicht erreichbar. Prüfe die Internetverbindung.", model.accountState.error)
        assertEquals(EMAIL, model.accountState.account?.email)

        // forgetDevice puts the account state back to its defaults and removes the token. A
        // refresh right after leaves loading false at once.
        model.forgetDevice()
        assertEquals(AccountUiState(), model.accountState)
        assertNull(model.secureStore.loadToken())
        model.refreshAccount()
        assertFalse(model.accountState.loading)
    }

    @Test
    fun managedPlaylistLoadedFromAccountAndClearedWhenRemoved() {
        // The account names a TestServer playlist. A model built after pairing loads its two
        // entries and labels the source as the admin playlist. Removing the playlist from the
        // account and refreshing clears the channels and the source URL.
        TestServer().use { server ->
            val url = server.put("/admin.m3u", m3u("Eins" to "News", "Zwei" to "Sport"))
            pair()
            backend.setManagedPlaylist(EMAIL, url)
            val model = model()
            awaitMain { model.uiState.channels.size == 2 }
            assertTrue(model.uiState.managedPlaylist)
            assertEquals("Admin-Playlist", model.uiState.sourceLabel)
            assertEquals(url, model.uiState.sourceUrl)

            backend.setManagedPlaylist(EMAIL, null)
            model.refreshAccount()
            awaitMain { model.uiState.channels.isEmpty() }
            assertNull(model.uiState.sourceUrl)
        }
    }

    @Test
    fun premiumRestoreAnsweredUnpaid() {
        val model = model(paired = true)
        model.restorePremium()
        awaitPremium(PremiumBillingState.Error("Kein aktives Premium-Abo gefunden."), model)
    }

    @Test
    fun progressSyncedForPremiumAccount() {
        backend.setPremium(EMAIL, true)
        val model = model(paired = true)
        awaitMain { model.accountState.account?.premiumActive == true }
        // Sends 42 000 ms of a 600 000 ms movie, then reads the position back from the backend and
        // through remoteResumePosition.
        model.syncWatchProgress(movie, 42_000, 600_000)
        awaitMain { backend.progress(EMAIL)[movie.url] == 42_000L }
        assertEquals(42_000L, runBlocking { model.remoteResumePosition(movie) })
    }

    @Test
    fun premiumAndProgressNeedAPairedPremiumAccount() {
        // Unpaired, restore fails with the pairing hint and the remote position is 0.
        val model = model()
        model.restorePremium()
        awaitPremium(PremiumBillingState.Error("Koppel dieses Gerät zuerst mit deinem JalnoNor-Konto."), model)
        assertEquals(0L, runBlocking { model.remoteResumePosition(movie) })

        pair()
        backend.setPremium(EMAIL, true, "2030-01-31")
        model.restorePremium()
        awaitPremium(PremiumBillingState.Active("2030-01-31"), model)
        // This sync runs before refreshAccount confirms the premium account. The final map shows
        // that it never reaches the backend.
        model.syncWatchProgress(movie, 42_000, 600_000)
        model.refreshAccount()
        awaitMain { model.accountState.account?.premiumActive == true }
        // A live channel, a zero duration and a different movie URL are synced. Only the last one
        // is expected to land.
        model.syncWatchProgress(movie.copy(kind = MediaKind.LIVE), 7_000, 600_000)
        model.syncWatchProgress(movie, 8_000, 0)
        model.syncWatchProgress(movie.copy(url = "http://localhost/b.mp4"), 9_000, 600_000)
        awaitMain { backend.progress(EMAIL).isNotEmpty() }
        // The sleep gives any other sync time to arrive, so the exact-map check would catch an
        // extra entry.
        Thread.sleep(100)
        assertEquals(mapOf("http://localhost/b.mp4" to 9_000L), backend.progress(EMAIL))
    }
}
