// Stand-in for the update server that publishes the release manifest (update.json) and the APK.
// Not the real server: a small HTTP server on 127.0.0.1 serving one local file. Size and SHA-256 are
// taken once at start, like a published release; the APK bytes are read at request time, so a test
// can alter the file afterwards to simulate a corrupted download.
package de.jalnonor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.json.JSONObject

class UpdateServerStandIn(
    private val apk: File,
    private val version: String,
    private val versionCode: Int,
) : Closeable {

    private val sizeBytes = apk.length()
    private val sha256 = sha256Hex(apk)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val origin: String

    val manifestUrl: String

    init {
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        origin = "http://localhost:${server.address.port}"
        manifestUrl = "$origin$MANIFEST_PATH"
    }

    override fun close() {
        server.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val get = exchange.requestMethod == "GET"
            when {
                get && exchange.requestURI.path == MANIFEST_PATH -> {
                    val manifest = JSONObject()
                        .put("version", version)
                        .put("versionCode", versionCode)
                        .put("sizeBytes", sizeBytes)
                        .put("apkUrl", "$origin$APK_PATH")
                        .put("sha256", sha256)
                    send(exchange, 200, "application/json; charset=utf-8", manifest.toString().toByteArray(Charsets.UTF_8))
                }
                get && exchange.requestURI.path == APK_PATH && apk.isFile ->
                    send(exchange, 200, "application/vnd.android.package-archive", apk.readBytes())
                else -> send(exchange, 404, "text/plain; charset=utf-8", "Not found".toByteArray(Charsets.UTF_8))
            }
        } finally {
            exchange.close()
        }
    }

    private fun send(exchange: HttpExchange, status: Int, contentType: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", contentType)
        // -1 announces an empty body; 0 would mean chunked transfer without Content-Length.
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1L else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private companion object {
        const val MANIFEST_PATH = "/update.json"
        const val APK_PATH = "/jalnonor.apk"

        fun sha256Hex(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { stream ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
