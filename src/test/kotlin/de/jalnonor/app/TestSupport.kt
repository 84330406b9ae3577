package de.jalnonor.app

import android.app.Application
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Serves what a test puts into it on localhost; anything else is a 404. */
class TestServer : Closeable {
    private val routes = ConcurrentHashMap<String, Pair<Int, ByteArray>>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val (status, body) = routes[exchange.requestURI.path] ?: (404 to "nicht gefunden".toByteArray())
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    fun put(path: String, body: String, status: Int = 200): String {
        routes[path] = status to body.toByteArray()
        return url(path)
    }

    fun url(path: String) = "http://localhost:${server.address.port}$path"

    override fun close() = server.stop(0)
}

val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * Launches MainActivity. Lifecycle keeps its view-model factory, with the first test's
 * Application, in a static field; clearing it lets this test's MainViewModel use this test's app.
 */
fun launchMain(): ActivityScenario<MainActivity> {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    return ActivityScenario.launch(MainActivity::class.java)
}

/**
 * Runs what a test left queued on the main looper before Robolectric empties the queue for the next
 * test. Compose's process-wide UI dispatcher posts one message and waits for it; a message dropped by
 * that reset leaves it waiting for good, so snapshot writes outside composition are no longer
 * applied and a later test's Compose never gets idle. Declared with order -2, outside the compose
 * rule, so it runs after @After and the compose rule's teardown.
 */
class DrainMainLooper : ExternalResource() {
    override fun after() = shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Window for tests that open a dialog with a text field: wider than 320dp, Robolectric measures
 * Compose's DialogLayout over and over and never gets idle (seen at w411dp every time).
 */
const val DIALOG_WIDTH = "w300dp-h800dp"

/** An M3U playlist; each entry is name to group, its stream under http://localhost/streams/. */
fun m3u(vararg entries: Pair<String, String>): String = buildString {
    appendLine("#EXTM3U")
    entries.forEachIndexed { index, (name, group) ->
        appendLine("""#EXTINF:-1 tvg-id="ch$index" group-title="$group",$name""")
        appendLine("http://localhost/streams/$index.m3u8")
    }
}

/** Runs the main looper until [condition] holds; background work gets real time to finish. */
fun awaitMain(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("condition not met within $timeoutMs ms")
}

/** Every text and content description on screen, in tree order. */
fun ComposeTestRule.screenTexts(): List<String> {
    val texts = mutableListOf<String>()
    fun visit(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) texts += it.text }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "[$it]" }
        node.children.forEach(::visit)
    }
    visit(onRoot(useUnmergedTree = true).fetchSemanticsNode())
    return texts
}
