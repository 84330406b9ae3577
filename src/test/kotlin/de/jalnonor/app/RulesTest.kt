/*
 * Tests the app's rule-level logic through the public entry points: M3U and XMLTV parsing, the
 * premium purchase controller with a fake billing client, playback error texts, and the
 * managed-playlist sync decision. These run as plain JUnit tests without Android.
 * RepositoryRulesTest below runs under Robolectric to check what the playlist and EPG repositories
 * store, clear and keep. Reading with a new repository instance proves the data reached storage.
 */
package de.jalnonor.app

import de.jalnonor.app.ManagedPlaylistSyncAction.CLEAR
import de.jalnonor.app.ManagedPlaylistSyncAction.KEEP
import de.jalnonor.app.ManagedPlaylistSyncAction.LOAD
import de.jalnonor.app.ManagedPlaylistSyncAction.MARK_MANAGED
import de.jalnonor.app.billing.BillingOutcome
import de.jalnonor.app.billing.BillingReceipt
import de.jalnonor.app.billing.PremiumBilling
import de.jalnonor.app.billing.PremiumBillingState
import de.jalnonor.app.billing.PremiumOffer
import de.jalnonor.app.billing.PremiumPurchaseController
import de.jalnonor.app.billing.SubmissionResult
import de.jalnonor.app.data.EpgRepository
import de.jalnonor.app.data.M3uParser
import de.jalnonor.app.data.ManagedPlaylist
import de.jalnonor.app.data.PlaybackErrors
import de.jalnonor.app.data.PlaylistRepository
import de.jalnonor.app.data.StoredEpg
import de.jalnonor.app.data.StoredPlaylist
import de.jalnonor.app.data.XmltvParser
import de.jalnonor.app.model.Channel
import de.jalnonor.app.model.ChannelDrm
import de.jalnonor.app.model.DrmScheme
import de.jalnonor.app.model.EpgProgramme
import de.jalnonor.app.model.MediaKind
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * No runner is declared, so these tests run as plain JUnit.
 */
class RulesTest {
    @Test
    fun m3uReadsAttributesGroupsDrmAndKeepsFirstDuplicate() {
        // The input mixes headers with and without attributes, an #EXTGRP group, KODIPROP DRM
        // lines, a repeated URL and a bare URL without #EXTINF.
        val channels = M3uParser.parse(
            """
            |#EXTM3U
            |#EXTINF:-1,Erstes
            |http://s/first.m3u8
            |#EXTINF:-1 tvg-id="ard" tvg-logo="http://l/ard.png" group-title="News",ARD
            |http://s/ard.m3u8
            |#EXTGRP:Sport
            |#EXTINF:-1,Sport1
            |http://s/sport1.m3u8
            |#KODIPROP:inputstream.adaptive.license_type=com.widevine.alpha
            |#KODIPROP:inputstream.adaptive.license_key=https://lic/wv|Authorization=Bearer%20x&X-Id=a+b&bad
            |#EXTINF:-1 group-title="Pay",Pay
            |https://s/pay.mpd
            |#EXTINF:-1 group-title="Kopie",Kopie
            |http://s/ard.m3u8
            |http://s/plain.m3u8
            """.trimMargin(),
        )
        // The license_key part after "|" splits on "&" into headers: "%20" becomes a space, "+"
        // stays literal, and "bad" without "=" is dropped.
        val drm = ChannelDrm(DrmScheme.WIDEVINE, "https://lic/wv", mapOf("Authorization" to "Bearer x", "X-Id" to "a+b"))
        // "Erstes" has no group and gets "Ohne Kategorie". The "Kopie" entry repeats the ARD URL
        // and is dropped, so the first copy wins. The bare URL is named by its last path segment.
        // It still carries the #EXTGRP group "Sport", even though "Pay" set its own group-title in
        // between.
        assertEquals(
            listOf(
                Channel("Erstes", "http://s/first.m3u8", null, "Ohne Kategorie", null, MediaKind.LIVE),
                Channel("ARD", "http://s/ard.m3u8", "http://l/ard.png", "News", "ard", MediaKind.LIVE),
                Channel("Sport1", "http://s/sport1.m3u8", null, "Sport", null, MediaKind.LIVE),
                Channel("Pay", "https://s/pay.mpd", null, "Pay", null, MediaKind.LIVE, drm),
                Channel("plain.m3u8", "http://s/plain.m3u8", null, "Sport", null, MediaKind.LIVE),
            ),
            channels,
        )
    }

    @Test
    fun m3uInfersKindFromMarkersAndPath() {
        // Parses a one-entry playlist and returns the kind inferred from name, group and URL.
        fun kind(name: String, group: String, url: String) =
            M3uParser.parse("#EXTINF:-1 group-title=\"$group\",$name\n$url").single().kind
        // A name holding "serie" gives SERIES even though it also holds "Film".
        assertEquals(MediaKind.SERIES, kind("Filmserie", "X", "http://s/1"))
        assertEquals(MediaKind.SERIES, kind("A", "Staffel 2", "http://s/2"))
        assertEquals(MediaKind.SERIES, kind("A", "X", "http://s/series/3.mp4"))
        assertEquals(MediaKind.MOVIE, kind("A", "Kino", "http://s/4"))
        // The file extension is matched case-insensitively: ".MKV" still gives MOVIE.
        assertEquals(MediaKind.MOVIE, kind("A", "X", "http://s/5.MKV"))
        assertEquals(MediaKind.MOVIE, kind("A", "X", "http://s/movie/6"))
        assertEquals(MediaKind.LIVE, kind("Das Erste", "News", "http://s/7.m3u8"))
    }

    @Test
    fun xmltvAppliesOffsetsSkipsBrokenEntriesAndSortsByStart() {
        // Builds one programme element. A null channel or title leaves that attribute or element
        // out, so entries without them can be tested.
        fun p(channel: String?, start: String, stop: String, title: String?, desc: String = "") =
            "<programme ${channel?.let { "channel=\"$it\"" } ?: ""} start=\"$start\" stop=\"$stop\">" +
                "${title?.let { "<title>$it</title>" } ?: ""}<desc>$desc</desc></programme>"
        // The channel's first display name is blank and is skipped for "Eins".
        val xml = "<tv><channel id=\"a\"><display-name> </display-name><display-name>Eins</display-name></channel>" +
            p("a", "20240101120000 +0100", "20240101130000 +0100", "Spät") +
            p("b", "20240101090000+0000", "20240101100000+0000", "Früh", "D") +
            p(null, "20240101090000 +0000", "20240101100000 +0000", "Ohne Kanal") +
            p("a", "gestern", "20240101100000 +0000", "Schlechte Zeit") +
            p("a", "20240101100000 +0000", "20240101100000 +0000", "Null Dauer") +
            p("a", "20240101090000 +0000", "20240101100000 +0000", null) + "</tv>"
        // One hour in milliseconds.
        val hour = 3_600_000L
        // Epoch milliseconds at the start of the day written in the programme times, in UTC.
        val day = 1_704_067_200_000L
        // Worked result: "Spät" at 12:00 +0100 becomes day + 11 h, and its empty description
        // becomes null. "Früh" is accepted with no space before the offset and is named by its id
        // "b", which has no channel element. Entries with no channel, an unreadable time, zero
        // length or no title are dropped. The list is sorted by start, so "Früh" (9 h) comes
        // before "Spät" (11 h).
        assertEquals(
            listOf(
                EpgProgramme("b", "b", day + 9 * hour, day + 10 * hour, "Früh", "D"),
                EpgProgramme("a", "Eins", day + 11 * hour, day + 12 * hour, "Spät", null),
            ),
            XmltvParser.parse(xml),
        )
    }

    /**
     * Returns fixed outcomes for purchase and restore, always offers the SKU, and records each
     * acknowledged receipt id.
     */
    private class FakeBilling(val buy: BillingOutcome, val back: BillingOutcome) : PremiumBilling {
        val acked = mutableListOf<String>()
        override suspend fun acknowledge(receiptId: String) { acked += receiptId }
        override suspend fun offer(sku: String) = PremiumOffer(sku, null, true)
        override suspend fun purchase(sku: String) = buy
        override suspend fun restore(sku: String) = back
    }

    private val receipt = BillingReceipt("r1", "u1", "premium_monthly")

    /**
     * Runs one purchase or restore against the fake. Both submit callbacks return the same server
     * answer, and the first also checks that it receives the fixture receipt. Returns the final
     * state and the acknowledged ids.
     */
    private fun premium(
        buy: BillingOutcome,
        back: BillingOutcome = BillingOutcome.Unavailable,
        server: SubmissionResult = SubmissionResult(true, "2025-02-01"),
        restore: Boolean = false,
    ) = runBlocking {
        val billing = FakeBilling(buy, back)
        val controller = PremiumPurchaseController(billing, { assertEquals(receipt, it); server }, { server })
        if (restore) controller.restore() else controller.purchase()
        controller.state.value to billing.acked.toList()
    }

    @Test
    fun premiumPurchaseBranches() {
        val bought = BillingOutcome.Purchased(receipt)
        val owned = BillingOutcome.AlreadyOwned
        val active = PremiumBillingState.Active("2025-02-01")
        val none = emptyList<String>()
        fun error(message: String) = PremiumBillingState.Error(message)
        // Purchase accepted by the server: the state is active with the server's value and the
        // receipt is acknowledged.
        assertEquals(active to listOf("r1"), premium(bought))
        // The server's rejection message becomes the error, and nothing is acknowledged.
        assertEquals(error("abgelehnt") to none, premium(bought, server = SubmissionResult(false, message = "abgelehnt")))
        // AlreadyOwned on purchase falls back to the restore outcome, here a purchase, which is
        // then acknowledged.
        assertEquals(active to listOf("r1"), premium(owned, back = bought))
        assertEquals(error("Kein Kauf auf diesem Gerät gefunden.") to none, premium(owned, back = owned))
        // With restore the device outcome is the default Unavailable, so the result follows the
        // server answer alone, and nothing is acknowledged.
        assertEquals(active to none, premium(owned, restore = true))
        // When the server refuses with no message, the restore path uses its own fallback text.
        assertEquals(
            error("Kein aktives Premium-Abo gefunden.") to none,
            premium(owned, server = SubmissionResult(false), restore = true),
        )
        assertEquals(PremiumBillingState.Pending to none, premium(BillingOutcome.Pending))
        assertEquals(error("Karte abgelehnt") to none, premium(BillingOutcome.Failed("Karte abgelehnt")))
    }

    @Test
    fun playbackErrorsGiveReasonHintAndClippedDetailOnlyFor1000() {
        val back = "\n" + PlaybackErrors.BACK_HINT
        val generic = "Die Quelle konnte nicht abgespielt werden."
        fun d(code: Int, detail: String?, drm: Boolean = false, http: Boolean = false) =
            PlaybackErrors.describe(code, detail, drm, http)
        // With http set, the line about the unencrypted address comes before the back hint.
        assertEquals(
            "Der Sender ist nicht erreichbar. Prüfe deine Internetverbindung.\nDie Adresse ist unverschlüsselt (http).$back",
            d(2001, "timeout", http = true),
        )
        assertEquals("Die Adresse des Senders gibt es nicht mehr. Lade die Playlist neu.$back", d(2005, "gone"))
        // Code 6000 has separate texts with and without DRM.
        assertEquals("Die Wiedergabe ist fehlgeschlagen. Prüfe die Adresse des Senders.$back", d(6000, null))
        assertEquals(
            "Die DRM-Wiedergabe ist fehlgeschlagen. Prüfe die DRM-Angaben der Playlist oder frage deinen Anbieter.$back",
            d(6000, null, drm = true),
        )
        // For an unlisted code the detail is dropped from the generic text.
        assertEquals("$generic$back", d(9999, "geheim"))
        // Only code 1000 appends its detail, trimmed and in parentheses; a blank detail is left
        // out.
        assertEquals("$generic$back", d(1000, "   "))
        assertEquals("$generic (kaputt)$back", d(1000, "  kaputt "))
        // Details of 140 characters are kept whole. Longer ones keep 139 characters plus an
        // ellipsis, 140 in all.
        assertEquals("$generic (${"x".repeat(140)})$back", d(1000, "x".repeat(140)))
        assertEquals("$generic (${"x".repeat(139)}…)$back", d(1000, "x".repeat(200)))
    }

    @Test
    fun managedPlaylistSyncDecidesByUrlAndFlag() {
        val url = "https://admin.example/list.m3u"
        // Builds the remote entry from the URL, or none when remote is null.
        fun act(current: String?, managed: Boolean, remote: String?) =
            managedPlaylistSyncAction(current, managed, remote?.let { ManagedPlaylist(it, null) })
        // A missing remote entry clears only a playlist that is marked managed and otherwise keeps
        // it.
        assertEquals(CLEAR, act(url, true, null))
        assertEquals(KEEP, act(url, false, null))
        // An ftp address is not accepted and leaves the current playlist as it is.
        assertEquals(KEEP, act(url, true, "ftp://admin.example/list.m3u"))
        // Surrounding spaces are ignored: the same URL marks an unmanaged playlist as managed, and
        // keeps one already managed.
        assertEquals(MARK_MANAGED, act(url, false, " $url "))
        assertEquals(KEEP, act(url, true, url))
        // A different URL, or no current playlist at all, leads to loading the remote list.
        assertEquals(LOAD, act(url, true, "http://other.example/list.m3u"))
        assertEquals(LOAD, act(null, false, url))
    }
}

/**
 * Needs Robolectric because the repositories store data through the app context.
 */
@RunWith(RobolectricTestRunner::class)
class RepositoryRulesTest {
    private val repo = PlaylistRepository(app)

    @Test
    fun playlistRoundTripKeepsDrmAndClearDropsFavoritesNotProgress() {
        val drm = ChannelDrm(DrmScheme.PLAYREADY, "https://lic/pr", mapOf("X-Key" to "a&b=c"))
        val channels = listOf(
            Channel("Pay", "https://s/pay.mpd", null, "Pay", null, MediaKind.MOVIE, drm),
            Channel("ARD", "http://s/ard", "http://l/a.png", "News", "ard", MediaKind.LIVE),
        )
        repo.savePlaylist(channels, "http://src/list.m3u", "src")
        val stored = PlaylistRepository(app).loadPlaylist()
        assertEquals(channels, stored.channels)
        assertEquals("http://src/list.m3u" to "src", stored.sourceUrl to stored.sourceLabel)
        assertNotNull(stored.updatedAt)
        assertEquals(setOf("a"), repo.toggleFavorite("a"))
        assertEquals(setOf("a", "b"), repo.toggleFavorite("b"))
        assertEquals(setOf("b"), repo.toggleFavorite("a"))
        assertEquals(setOf("b"), PlaylistRepository(app).loadFavorites())
        repo.saveProgress("http://s/ard", 60_000, 600_000)
        repo.clearPlaylist()
        assertEquals(StoredPlaylist(emptyList(), null, null, null), repo.loadPlaylist())
        assertEquals(emptySet<String>(), repo.loadFavorites())
        assertEquals(60_000L, repo.progressFor("http://s/ard"))
    }

    @Test
    fun progressIgnoresEarlyPositionsAndClearsNearTheEnd() {
        val url = "http://s/film.mp4"
        // Saves a position for the same URL and returns what reads back, so each step sees the
        // effect of the steps before it.
        fun save(position: Long, duration: Long = 600_000): Long {
            repo.saveProgress(url, position, duration)
            return repo.progressFor(url)
        }
        // Positions under 5 000 ms are not stored.
        assertEquals(0L, save(4_999))
        assertEquals(5_000L, save(5_000))
        // An early position does not overwrite the stored 5 000, and neither does a save with
        // duration 0.
        assertEquals(5_000L, save(1_000))
        assertEquals(5_000L, save(200_000, duration = 0))
        // At 589 999 of 600 000 ms the position is kept, while 590 000 clears it.
        assertEquals(589_999L, save(589_999))
        assertEquals(0L, save(590_000))
        save(60_000)
        repo.saveProgress("http://s/other", 60_000, 600_000)
        // clearProgress removes the positions of every URL, not only one.
        repo.clearProgress()
        assertEquals(0L to 0L, repo.progressFor(url) to repo.progressFor("http://s/other"))
    }

    @Test
    fun epgRoundTripAndClear() {
        val epg = EpgRepository(app)
        val programmes = listOf(EpgProgramme("a", "Eins", 1, 2, "T", null), EpgProgramme("b", "Zwei", 3, 4, "U", "D"))
        epg.save(programmes, "http://s/epg.xml")
        val stored = EpgRepository(app).load()
        assertEquals(programmes to "http://s/epg.xml", stored.programmes to stored.sourceUrl)
        assertNotNull(stored.updatedAt)
        epg.clear()
        assertEquals(StoredEpg(emptyList(), null, null), epg.load())
    }
}
