/*
 * Saves four live channels and five programmes, timed relative to the test's start, into the
 * repositories. It then opens the TV guide from MainActivity on a fixed w411dp-h1000dp screen. The
 * tests check the row texts, the programme filter, playing a channel from the guide and a reminder
 * alarm. All times come from at(minutes) over one captured now, and hm formats those same instants
 * as HH:mm. That way the expected texts match whatever the clock reads.
 */
package de.jalnonor.app

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import de.jalnonor.app.data.EpgRepository
import de.jalnonor.app.data.PlaylistRepository
import de.jalnonor.app.model.Channel
import de.jalnonor.app.model.EpgProgramme
import de.jalnonor.app.model.MediaKind
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1000dp")
class GuideTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule(order = -2)
    val drain = DrainMainLooper()

    private val now = System.currentTimeMillis()
    private val min = 60_000L
    /**
     * Int minutes times the Long min gives a Long, so at(-120) is now minus 7 200 000 ms.
     */
    private fun at(minutes: Int) = now + minutes * min
    private fun hm(minutes: Int) = SimpleDateFormat("HH:mm", Locale.GERMANY).format(Date(at(minutes)))
    private fun channel(name: String, tvgId: String?) =
        Channel(name, "http://localhost:9/$name.ts", null, "Öffentlich", tvgId, MediaKind.LIVE)

    // Eins has a past, current and next programme; Zwei has no tvg-id and only a later one, matched by
    // name; Drei's programme is over; Vier has none.
    private fun openGuide(): ActivityScenario<MainActivity> {
        PlaylistRepository(app).savePlaylist(
            listOf(channel("Eins", "eins.de"), channel("Zwei", null), channel("Drei", "drei.de"), channel("Vier", "vier.de")),
            null,
            "Test",
        )
        // Zwei's programme has another tvg id and the name " ZWEI " with spaces and upper case. It
        // still shows under Zwei, so name matching must trim and ignore case. Drei's programme
        // ended 5 minutes ago.
        EpgRepository(app).save(
            listOf(
                EpgProgramme("eins.de", "Eins", at(-120), at(-60), "Vormittag", null),
                EpgProgramme("eins.de", "Eins", at(-10), at(20), "Nachrichten", null),
                EpgProgramme("eins.de", "Eins", at(20), at(80), "Krimi", null),
                EpgProgramme("z.de", " ZWEI ", at(60), at(90), "Sport", null),
                EpgProgramme("drei.de", "Drei", at(-60), at(-5), "Gestern", null),
            ),
            null,
        )
        val scenario = launchMain()
        rule.onNodeWithContentDescription("TV-Guide öffnen").performClick()
        return scenario
    }

    /**
     * Drops every text before the first row, so header and filter texts stay out of the
     * comparisons.
     */
    private fun rows() = rule.screenTexts().dropWhile { it != "Eins" }

    @Test
    fun guideShowsCurrentAndNextProgrammes() {
        openGuide().use {
            val none = "Kein laufendes Programm"
            // Each row shows the current programme with start and end, then the next with its
            // start only. A reminder entry appears only where a next programme exists. Eins's
            // programme from -120 to -60 is not listed.
            assertEquals(
                listOf(
                    "Eins", "Jetzt: Nachrichten (${hm(-10)}–${hm(20)})", "Danach: Krimi (${hm(20)})",
                    "[Erinnern an Krimi]", "Zwei", none, "Danach: Sport (${hm(60)})", "[Erinnern an Sport]",
                    "Drei", none, "Vier", none,
                ),
                rows(),
            )
        }
    }

    @Test
    fun filterHidesChannelsWithoutProgramme() {
        openGuide().use {
            rule.onNodeWithText("Mit Programm").performClick()
            // "Mit Programm" keeps Zwei, whose only programme is still to come, but drops Drei,
            // whose programme is over.
            assertEquals(listOf("Eins", "Zwei"), rows().filter { it in setOf("Eins", "Zwei", "Drei", "Vier") })
            rule.onNodeWithText("Alle Sender").performClick()
            assertTrue("Vier" in rows())
        }
    }

    @Test
    fun clickPlaysTheChannel() {
        openGuide().use { scenario ->
            rule.onNodeWithText("Zwei").performClick()
            rule.waitForIdle()
            // After the click, the player screen begins with the back control, the channel name
            // and its group followed by "Live".
            assertEquals(listOf("[Zurück]", "Zwei", "Öffentlich · Live"), rule.screenTexts().take(3))
            var uri: String? = null
            scenario.onActivity {
                // The player's current media item must carry Zwei's stream URL.
                uri = playerView(it.window.decorView)?.player?.currentMediaItem?.localConfiguration?.uri?.toString()
            }
            assertEquals("http://localhost:9/Zwei.ts", uri)
        }
    }

    @Test
    fun reminderPostsNotificationWhenItsAlarmFires() {
        // Granted first so the app may post the reminder notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        openGuide().use {
            rule.onNodeWithContentDescription("Erinnern an Krimi").performClick()
            val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
            // The alarm is set for Krimi's start, at(20).
            assertEquals(at(20), alarm.triggerAtMs)
            // Sending the alarm's PendingIntent fires it by hand. Idling the main looper then lets
            // it run before the notification is read.
            alarm.operation!!.send()
            shadowOf(Looper.getMainLooper()).idle()
            val notification =
                shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
            assertEquals("Jetzt: Krimi", notification.extras.getString(Notification.EXTRA_TITLE))
            assertEquals("Krimi beginnt jetzt auf Eins.", notification.extras.getString(Notification.EXTRA_TEXT))
        }
    }
}
