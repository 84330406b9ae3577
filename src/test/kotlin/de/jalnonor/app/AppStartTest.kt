/*
 * Launches MainActivity with nothing stored and checks that the empty home screen appears. It then
 * pins the app name and the fully qualified names of the notification icon, round launcher icon,
 * theme and update-paths XML. Renaming any of these resources makes the test fail.
 */
package de.jalnonor.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule(order = -2)
    val drain = DrainMainLooper()

    @Test
    fun startsOnHomeWithPinnedResources() {
        launchMain().use {
            rule.onNodeWithText("Noch keine Playlist").assertExists()
            val res = app.resources
            assertEquals("JalnoNor", res.getString(R.string.app_name))
            assertEquals("de.jalnonor.app:drawable/ic_notification", res.getResourceName(R.drawable.ic_notification))
            assertEquals("de.jalnonor.app:mipmap/ic_launcher_round", res.getResourceName(R.mipmap.ic_launcher_round))
            assertEquals("de.jalnonor.app:style/Theme.JalnoNor", res.getResourceName(R.style.Theme_JalnoNor))
            assertEquals("de.jalnonor.app:xml/update_paths", res.getResourceName(R.xml.update_paths))
        }
    }
}
