/*
 * Helpers for deciding whether a failed Media3 playback may be retried: one classifies error codes
 * as connection failures or timeouts, one checks the device's active network for internet
 * capability, and one caps automatic retries at MAX_AUTO_RETRIES.
 */
package de.jalnonor.app.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.media3.common.PlaybackException

object PlaybackRetry {
    const val MAX_AUTO_RETRIES = 4
    const val POLL_MS = 5_000L

    const val HINT = "Sobald die Verbindung wieder da ist, startet die Wiedergabe automatisch neu."

    fun isNetworkError(errorCode: Int): Boolean =
        errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
            errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT

    /**
     * Without a ConnectivityManager the device counts as online; no active network or no
     * capabilities count as offline.
     */
    fun isOnline(context: Context): Boolean {
        val cm = context.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return true
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Attempts count from zero, so with 4 the values 0 to 3 pass and 4 is refused.
     */
    fun canRetryAutomatically(attempts: Int): Boolean = attempts < MAX_AUTO_RETRIES
}
