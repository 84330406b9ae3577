/*
 * Media3 load error policy that hands every call to a delegate through Kotlin interface
 * delegation, except the minimum retry count, which it raises to at least retries.
 */
package de.jalnonor.app.data

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * Erhöht die Mindestanzahl an Wiederholungsversuchen bei Ladefehlern; alles Übrige übernimmt der Delegate.
 */
@OptIn(UnstableApi::class)
class ResilientLoadErrorPolicy(
    private val retries: Int = DEFAULT_RETRIES,
    private val delegate: LoadErrorHandlingPolicy = DefaultLoadErrorHandlingPolicy(),
) : LoadErrorHandlingPolicy by delegate {

    /**
     * With retries 8, a delegate value of 3 gives 8 and a value of 10 gives 10.
     */
    override fun getMinimumLoadableRetryCount(dataType: Int): Int =
        maxOf(retries, delegate.getMinimumLoadableRetryCount(dataType))

    companion object {
        const val DEFAULT_RETRIES = 8
    }
}
