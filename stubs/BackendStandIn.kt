// Stand-in for the JalnoNor backend (pairing, account, Amazon billing, watch progress), as called by
// JalnoNorApi. Not the real service: a small in-memory HTTP server on 127.0.0.1 for tests and the
// launcher. Website actions a person would take (claiming a code, booking premium, setting a
// managed playlist) are plain methods here.
package de.jalnonor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BackendStandIn(
    private val codeTtlMs: Long = 10 * 60_000L,
    private val pollIntervalSeconds: Long = 3,
) : Closeable {

    private class PairingRequest(
        val requestId: String,
        val code: String,
        val pollToken: String,
        val deviceName: String,
        val platform: String,
        val createdAtMs: Long,
    ) {
        var activationToken: String? = null
    }

    private class Account(val email: String, val displayName: String) {
        var playlistUrl: String? = null
        var playlistUpdatedAt: String? = null
        var premiumActive = false
        var currentPeriodEnd: String? = null
        val progress = LinkedHashMap<String, Progress>()
    }

    private class Device(val account: Account, val name: String, val platform: String, val activatedAt: String)

    private class Progress(val positionMs: Long, val durationMs: Long, val updatedAt: String)

    private class ApiError(val status: Int, val code: String, message: String) : Exception(message)

    private val lock = Any()
    private val random = SecureRandom()
    private val requests = HashMap<String, PairingRequest>()
    private val accounts = HashMap<String, Account>()
    private val devices = HashMap<String, Device>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String

    init {
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        baseUrl = "http://localhost:${server.address.port}"
    }

    override fun close() {
        server.stop(0)
    }

    /** Claims a pending, unexpired code for the account with [email], creating the account if new. */
    fun claim(code: String, email: String = "zuschauer@example.org", displayName: String = "Zuschauer"): Boolean =
        synchronized(lock) {
            val wanted = code.trim().uppercase()
            val request = requests.values.firstOrNull { it.code == wanted }
            if (request == null || request.activationToken != null || isExpired(request)) {
                return@synchronized false
            }
            val token = randomHex(32)
            devices[token] = Device(accountFor(email, displayName), request.deviceName, request.platform, now())
            request.activationToken = token
            true
        }

    fun setManagedPlaylist(email: String, url: String?) {
        synchronized(lock) {
            val account = accountFor(email)
            account.playlistUrl = url
            account.playlistUpdatedAt = url?.let { now() }
        }
    }

    fun setPremium(email: String, active: Boolean, currentPeriodEnd: String? = null) {
        synchronized(lock) {
            val account = accountFor(email)
            account.premiumActive = active
            account.currentPeriodEnd = currentPeriodEnd
        }
    }

    /** Stored watch positions of the account, url to positionMs. */
    fun progress(email: String): Map<String, Long> = synchronized(lock) {
        accounts[email]?.progress?.mapValues { it.value.positionMs }.orEmpty()
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val (status, json) = try {
                val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                val bearer = exchange.requestHeaders.getFirst("Authorization")
                    ?.takeIf { it.startsWith("Bearer ") }
                    ?.removePrefix("Bearer ")
                    ?.trim()
                synchronized(lock) {
                    200 to route(exchange.requestMethod, exchange.requestURI.path, query(exchange), bearer, body)
                }
            } catch (error: ApiError) {
                error.status to errorJson(error.code, error.message.orEmpty())
            } catch (error: Exception) {
                500 to errorJson("internal", error.toString())
            }
            val bytes = json.toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } finally {
            exchange.close()
        }
    }

    private fun route(method: String, path: String, query: Map<String, String>, bearer: String?, body: String): JSONObject =
        when ("$method $path") {
            "POST /api/v1/pairing/request" -> requestPairing(parse(body))
            "GET /api/v1/pairing/status" -> pairingStatus(query["requestId"], bearer)
            "GET /api/v1/me" -> me(device(bearer))
            "POST /api/v1/amazon/purchase" -> amazonPurchase(device(bearer).account, parse(body))
            "POST /api/v1/amazon/refresh" -> JSONObject().put("subscription", subscriptionJson(device(bearer).account))
            "GET /api/v1/progress" -> listProgress(premiumAccount(bearer))
            "PUT /api/v1/progress" -> saveProgress(premiumAccount(bearer), parse(body))
            else -> throw ApiError(404, "not_found", "Unbekannter Pfad: $method $path")
        }

    private fun requestPairing(body: JSONObject): JSONObject {
        val deviceName = body.optString("deviceName").trim()
        if (deviceName.isEmpty()) throw ApiError(400, "invalid_request", "deviceName fehlt.")
        var code: String
        do {
            code = String(CharArray(8) { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] })
        } while (requests.values.any { it.code == code })
        val request = PairingRequest(
            requestId = randomHex(16),
            code = code,
            pollToken = randomHex(32),
            deviceName = deviceName,
            platform = body.optString("platform").trim(),
            createdAtMs = System.currentTimeMillis(),
        )
        requests[request.requestId] = request
        return JSONObject()
            .put("requestId", request.requestId)
            .put("code", request.code)
            .put("pollToken", request.pollToken)
            .put("pollIntervalSeconds", pollIntervalSeconds)
    }

    private fun pairingStatus(requestId: String?, bearer: String?): JSONObject {
        val request = requestId?.let { requests[it] }
            ?: throw ApiError(404, "not_found", "Unbekannte Kopplungsanfrage.")
        if (bearer != request.pollToken) throw ApiError(401, "invalid_token", "Ungültiges Abfrage-Token.")
        val token = request.activationToken
        return when {
            token != null -> JSONObject().put("status", "claimed").put("activationToken", token)
            isExpired(request) -> JSONObject().put("status", "expired")
            else -> JSONObject().put("status", "pending")
        }
    }

    private fun me(device: Device): JSONObject {
        val account = device.account
        val root = JSONObject()
            .put("account", JSONObject().put("email", account.email).put("displayName", account.displayName))
            .put(
                "device",
                JSONObject()
                    .put("name", device.name)
                    .put("platform", device.platform)
                    .put("activatedAt", device.activatedAt),
            )
            .put("subscription", subscriptionJson(account))
        account.playlistUrl?.let { url ->
            root.put("playlist", JSONObject().put("url", url).put("updatedAt", account.playlistUpdatedAt))
        }
        return root
    }

    private fun amazonPurchase(account: Account, body: JSONObject): JSONObject {
        for (field in listOf("receiptId", "appUserId", "productId")) {
            if (body.optString(field).isBlank()) throw ApiError(400, "invalid_request", "$field fehlt.")
        }
        // The stand-in verifies no receipt with Amazon: billing stays unpaid unless setPremium was called.
        return JSONObject().put("subscription", subscriptionJson(account))
    }

    private fun listProgress(account: Account): JSONObject {
        val items = JSONArray()
        for ((url, progress) in account.progress) {
            items.put(
                JSONObject()
                    .put("url", url)
                    .put("positionMs", progress.positionMs)
                    .put("durationMs", progress.durationMs)
                    .put("updatedAt", progress.updatedAt),
            )
        }
        return JSONObject().put("items", items)
    }

    private fun saveProgress(account: Account, body: JSONObject): JSONObject {
        val url = body.optString("url").trim()
        if (url.isEmpty()) throw ApiError(400, "invalid_request", "url fehlt.")
        val positionMs = body.optLong("positionMs", -1L)
        if (positionMs < 0) throw ApiError(400, "invalid_request", "positionMs fehlt oder ist negativ.")
        account.progress.remove(url)
        account.progress[url] = Progress(positionMs, body.optLong("durationMs", 0L).coerceAtLeast(0L), now())
        return JSONObject().put("ok", true)
    }

    private fun subscriptionJson(account: Account): JSONObject = JSONObject()
        .put("plan", "premium")
        .put("status", if (account.premiumActive) "active" else "none")
        .put("channel", "web")
        .put("currentPeriodEnd", account.currentPeriodEnd)
        .put("premiumActive", account.premiumActive)

    private fun device(bearer: String?): Device =
        bearer?.let { devices[it] } ?: throw ApiError(401, "invalid_token", "Unbekanntes oder getrenntes Gerät.")

    private fun premiumAccount(bearer: String?): Account {
        val account = device(bearer).account
        if (!account.premiumActive) throw ApiError(403, "premium_required", "Diese Funktion braucht Premium.")
        return account
    }

    private fun accountFor(email: String, displayName: String = email.substringBefore('@')): Account =
        accounts.getOrPut(email) { Account(email, displayName) }

    private fun isExpired(request: PairingRequest): Boolean =
        System.currentTimeMillis() - request.createdAtMs > codeTtlMs

    private fun parse(body: String): JSONObject = try {
        JSONObject(body)
    } catch (error: JSONException) {
        throw ApiError(400, "invalid_request", "Kein gültiges JSON.")
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty()
            .split('&')
            .filter { it.isNotEmpty() }
            .associate { pair ->
                val name = pair.substringBefore('=')
                val value = pair.substringAfter('=', "")
                URLDecoder.decode(name, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
            }

    private fun errorJson(code: String, message: String): JSONObject =
        JSONObject().put("error", JSONObject().put("code", code).put("message", message))

    private fun randomHex(bytes: Int): String =
        ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun now(): String = Instant.ofEpochMilli(System.currentTimeMillis()).toString()

    private companion object {
        const val CODE_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
    }
}
