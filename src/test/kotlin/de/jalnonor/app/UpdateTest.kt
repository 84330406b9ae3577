package de.jalnonor.app

import android.content.Intent
import de.jalnonor.stubs.UpdateServerStandIn
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

private const val UPDATE = "jalnonor.updateUrl"

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule(order = -2)
    val drain = DrainMainLooper()

    private val savedUrl = System.getProperty(UPDATE)
    private val apk = File.createTempFile("jalnonor", ".apk").apply { writeBytes(ByteArray(200_000) { it.toByte() }) }
    private val target get() = File(app.cacheDir, "updates/jalnonor-update.apk")
    private var server: UpdateServerStandIn? = null

    @After
    fun tearDown() {
        server?.close()
        apk.delete()
        System.setProperty(UPDATE, savedUrl)
    }

    private fun checkedModel(versionCode: Int): MainViewModel {
        server = UpdateServerStandIn(apk, "1.7.0", versionCode).also { System.setProperty(UPDATE, it.manifestUrl) }
        return MainViewModel(app).also { model -> awaitMain { model.updateState.checked } }
    }

    @Test
    fun availableUpdateIsDownloadedVerifiedAndInstalled() {
        val model = checkedModel(14)
        assertEquals("1.7.0", model.updateState.available?.version)
        model.downloadUpdate()
        awaitMain { model.updateState.readyToInstall }
        assertArrayEquals(apk.readBytes(), target.readBytes())
        model.installUpdate()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content", intent.data?.scheme)
        assertEquals("de.jalnonor.app.updates", intent.data?.authority)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertNull(model.updateState.error)
    }

    @Test
    fun checksumMismatchIsAnErrorAndKeepsNoFile() {
        val model = checkedModel(14)
        // Changes the bytes that will be served after the manifest's size and checksum were fixed
        // in checkedModel, so the download no longer matches them.
        apk.writeText("verändert")
        model.downloadUpdate()
        awaitMain { model.updateState.error != null }
        assertEquals("Die Prüfsumme des Updates stimmt nicht. Die Datei wurde verworfen.", model.updateState.error)
        assertFalse(model.updateState.readyToInstall)
        assertFalse(target.exists())

        apk.delete()
        model.downloadUpdate()
        awaitMain { model.updateState.error != null }
        assertEquals("Der Update-Server antwortet mit HTTP 404.", model.updateState.error)
        assertFalse(target.exists())
    }

    @Test
    fun noUpdateUnlessVersionCodeIsNewerAndFailedCheckIsAnError() {
        val offline = MainViewModel(app)
        awaitMain { offline.updateState.error != null }
        assertEquals("Die Suche nach Updates ist fehlgeschlagen.", offline.updateState.error)
        assertFalse(offline.updateState.checked)

        // Offers exactly the installed version code, which must not count as an available update.
        val model = checkedModel(BuildConfig.VERSION_CODE)
        assertNull(model.updateState.available)
        assertNull(model.updateState.error)
    }
}
