/*
 * Wraps a JSON-over-HTTPS backend for device pairing, account lookup, Amazon subscription sync and
 * watch-progress storage. Every public method switches to the IO dispatcher, builds an optional
 * JSON body and funnels the request through the private call helper, which turns non-2xx or
 * unreadable replies into exceptions. Callers first use requestPairing, then pollPairing until it
 * yields an activation token, which every later method takes as a bearer token. Parsed fields are
 * given fallback values so missing or blank JSON entries do not surface as nulls where a default
 * exists.
 */
package de.jalnonor.app.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The base URL is checked once at construction, so an invalid or non-HTTPS address fails
 * immediately with IllegalArgumentException rather than on the first request.
 */
class JalnoNorApi(baseUrl: String = DEFAULT_BASE_URL) {
    private val baseUrl = secureBaseUrl(baseUrl)

    suspend fun requestPairing(deviceName: String, platform: String, appVersion: String): PairingCodeData =
        withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("deviceName", deviceName)
                .put("platform", platform)
                .put("appVersion", appVersion)
            // The pairing request is the one call sent with a JSON body but without a bearer
            // token.
            val root = call("/api/v1/pairing/request", "POST", body = body)
            PairingCodeData(
                requestId = root.optString("requestId"),
                code = root.optString("code"),
                pollToken = root.optString("pollToken"),
                pollIntervalSeconds = root.optLong("pollIntervalSeconds", 3L).coerceAtLeast(3L),
            ).also {
                // The data object is built first and then checked, so a reply lacking any of the
                // three identifiers throws IOException instead of returning unusable pairing data.
                if (it.requestId.isBlank() || it.code.isBlank() || it.pollToken.isBlank()) {
                    throw IOException("Die Kopplungsantwort war unvollständig.")
                }
            }
        }

    suspend fun pollPairing(requestId: String, pollToken: String): PairingPollData =
        withContext(Dispatchers.IO) {
            // The request id goes into the query string and is form-encoded, so a value like "a b"
            // is sent as "a+b".
            val encoded = URLEncoder.encode(requestId, Charsets.UTF_8.name())
            // The poll token, not an activation token, authorises this status query.
            val root = call("/api/v1/pairing/status?requestId=$encoded", "GET", bearerToken = pollToken)
            PairingPollData(
                status = root.optString("status", "pending"),
                activationToken = root.optString("activationToken").takeIf { it.isNotBlank() },
            )
        }

    suspend fun me(activationToken: String): AccountInfo = withContext(Dispatchers.IO) {
        val root = call("/api/v1/me", "GET", bearerToken = activationToken)
        val account = root.optJSONObject("account")
        val device = root.optJSONObject("device")
        val subscription = root.optJSONObject("subscription")
        val playlist = root.optJSONObject("playlist")
        AccountInfo(
            email = account?.optString("email").orEmpty(),
            displayName = account?.optString("displayName")?.ifBlank { account.optString("email").orEmpty() }.orEmpty(),
            deviceName = device?.optString("name").orEmpty().ifBlank { "JalnoNor Gerät" },
            platform = device?.optString("platform").orEmpty(),
            deviceActivatedAt = device?.optString("activatedAt")?.takeIf { it.isNotBlank() },
            plan = subscription?.optString("plan").orEmpty().ifBlank { "premium" },
            subscriptionStatus = subscription?.optString("status").orEmpty().ifBlank { "none" },
            channel = subscription?.optString("channel").orEmpty().ifBlank { "web" },
            currentPeriodEnd = subscription?.optString("currentPeriodEnd")?.takeIf { it.isNotBlank() },
            premiumActive = subscription?.optBoolean("premiumActive", false) ?: false,
            playlist = playlist?.optString("url")?.trim()?.takeIf { it.isNotBlank() }?.let { url ->
                ManagedPlaylist(
                    url = url,
                    updatedAt = playlist.optString("updatedAt").takeIf { value -> value.isNotBlank() },
                )
            },
        )
    }

    suspend fun submitAmazonReceipt(
        activationToken: String,
        receiptId: String,
        appUserId: String,
        productId: String,
    ): AmazonSubscriptionState = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("receiptId", receiptId)
            .put("appUserId", appUserId)
            .put("productId", productId)
        val root = call("/api/v1/amazon/purchase", "POST", bearerToken = activationToken, body = body)
        root.subscriptionState()
    }

    suspend fun refreshAmazonSubscription(activationToken: String): AmazonSubscriptionState =
        withContext(Dispatchers.IO) {
            call("/api/v1/amazon/refresh", "POST", bearerToken = activationToken).subscriptionState()
        }

    suspend fun fetchWatchProgress(activationToken: String): List<WatchProgressItem> =
        withContext(Dispatchers.IO) {
            val root = call("/api/v1/progress", "GET", bearerToken = activationToken)
            // A reply without an items array yields an empty list rather than an error.
            val array = root.optJSONArray("items") ?: return@withContext emptyList()
            buildList {
                for (index in 0 until array.length()) {
                    // Entries that are not objects or have no URL are skipped, so the result can
                    // be shorter than the server array.
                    val item = array.optJSONObject(index) ?: continue
                    val url = item.optString("url").takeIf { it.isNotBlank() } ?: continue
                    add(
                        WatchProgressItem(
                            url = url,
                            positionMs = item.optLong("positionMs", 0L).coerceAtLeast(0L),
                            durationMs = item.optLong("durationMs", 0L).coerceAtLeast(0L),
                            updatedAt = item.optString("updatedAt").takeIf { it.isNotBlank() },
                        ),
                    )
                }
            }
        }

    suspend fun saveWatchProgress(
        activationToken: String,
        url: String,
        positionMs: Long,
        durationMs: Long,
    ): Boolean = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("url", url)
            .put("positionMs", positionMs)
            .put("durationMs", durationMs)
        // The parsed reply is discarded; success is signalled only by call not throwing, so this
        // returns true or throws, never false.
        call("/api/v1/progress", "PUT", bearerToken = activationToken, body = body)
        true
    }

    /**
     * Shared by the purchase and refresh calls, using the same defaults as the subscription part
     * of me.
     */
    private fun JSONObject.subscriptionState(): AmazonSubscriptionState {
        val subscription = optJSONObject("subscription")
        return AmazonSubscriptionState(
            premiumActive = subscription?.optBoolean("premiumActive", false) ?: false,
            status = subscription?.optString("status").orEmpty().ifBlank { "none" },
            channel = subscription?.optString("channel").orEmpty().ifBlank { "web" },
            currentPeriodEnd = subscription?.optString("currentPeriodEnd")?.takeIf { it.isNotBlank() },
        )
    }

    private fun call(
        path: String,
        method: String,
        bearerToken: String? = null,
        body: JSONObject? = null,
    ): JSONObject {
        val connection = URL("${baseUrl.trimEnd('/')}$path").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // Connect timeout is 20 seconds and read timeout 30 seconds.
            connection.connectTimeout = 20_000
            connection.readTimeout = 30_000
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "JalnoNor/1.1 (Android)")
            bearerToken?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The body must be written before responseCode is read, because reading the status
                // sends the request; use closes the output stream afterwards.
                connection.outputStream.use { stream ->
                    stream.write(body.toString().toByteArray(Charsets.UTF_8))
                }
            }
            val status = connection.responseCode
            // Error bodies come from errorStream, which may be null; a null stream leaves raw
            // null.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            // A null or non-JSON body parses to null instead of throwing, so error handling below
            // can still fall back to status-based messages.
            val json = runCatching { JSONObject(raw.orEmpty()) }.getOrNull()
            // Redirects are never followed so the bearer token cannot leak to another host.
            if (status in 300..399) {
                throw JalnoNorApiException(
                    httpStatus = status,
                    apiCode = "redirect_rejected",
                    message = "Der Server hat eine Weiterleitung verlangt. Aus Sicherheitsgründen wird sie nicht verfolgt.",
                )
            }
            if (status !in 200..299) {
                val error = json?.optJSONObject("error")
                // A non-blank server error message wins; otherwise a German message is chosen by
                // status, for example 429 maps to the rate-limit text.
                val message = error?.optString("message")?.takeIf { it.isNotBlank() } ?: when (status) {
                    401 -> "Die Gerätekopplung ist abgelaufen."
                    403 -> "Dieses Gerät wurde im Konto getrennt."
                    429 -> "Zu viele Versuche. Bitte warte einen Moment."
                    else -> "JalnoNor antwortet mit HTTP $status."
                }
                // The api code is null when there is no error object, and empty when the object
                // lacks a code.
                throw JalnoNorApiException(status, error?.optString("code"), message)
            }
            // A successful status with an unreadable body is reported as IOException.
            return json ?: throw IOException("Die Serverantwort war nicht lesbar.")
        } finally {
            // The connection is closed in finally, on success and on every thrown exception.
            connection.disconnect()
        }
    }

    companion object {
        const val DEFAULT_BASE_URL = "https://media-portal.example"
        /**
         * Hosts are compared after lowercasing, and both bracketed and bare IPv6 loopback forms
         * are listed.
         */
        private val LOOPBACK_HOSTS = setOf("", "localhost", "::1", "[::1]")

        // Only HTTPS is accepted, plain HTTP solely for loopback hosts.
        private fun secureBaseUrl(value: String): String {
            val normalised = value.trim().trimEnd('/')
            // A malformed address is rethrown as IllegalArgumentException carrying the original
            // input.
            val url = runCatching { URL(normalised) }.getOrElse {
                throw IllegalArgumentException("Ungültige API-Adresse: $value")
            }
            val isHttps = url.protocol.equals("https", ignoreCase = true)
            val isLoopbackHttp = url.protocol.equals("http", ignoreCase = true) &&
                url.host.lowercase(Locale.ROOT) in LOOPBACK_HOSTS
            require(isHttps || isLoopbackHttp) {
                "Die API-Adresse muss HTTPS verwenden: $value"
            }
            return normalised
        }
    }
}
