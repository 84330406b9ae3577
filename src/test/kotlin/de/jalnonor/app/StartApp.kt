package de.jalnonor.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import de.jalnonor.stubs.BackendStandIn
import de.jalnonor.stubs.KeystoreStandIn
import de.jalnonor.stubs.UpdateServerStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as it runs here: the backend, update and keystore stand-ins, then MainActivity
 * under Robolectric, and prints the texts of the screen it shows. Run it with the README's start
 * command; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val apk = File.createTempFile("jalnonor", ".apk").apply { writeText("APK 1.6.0") }
        BackendStandIn().use { backend ->
            UpdateServerStandIn(apk, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE).use { updates ->
                KeystoreStandIn.install()
                System.setProperty("jalnonor.apiBaseUrl", backend.baseUrl)
                System.setProperty("jalnonor.updateUrl", updates.manifestUrl)
                launchMain().use {
                    rule.waitForIdle()
                    println("--- JalnoNor: screen texts ---")
                    rule.screenTexts().forEach(::println)
                }
            }
        }
    }
}
