/*
 * Builds the guide row for the channel at a list index. It looks up that channel's programmes,
 * picks the one airing at the shared current time and the first one starting later, and passes
 * both to GuideRow. The reminder action targets that upcoming programme and does nothing when
 * there is none.
 */
package de.jalnonor.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import de.jalnonor.app.model.Channel
import de.jalnonor.app.model.EpgProgramme

class GuideItemContent(
    private val items: List<Channel>,
    private val programmesById: Map<String, List<EpgProgramme>>,
    private val programmesByName: Map<String, List<EpgProgramme>>,
    private val onPlay: (Channel) -> Unit,
    private val context: Context,
    private val notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val now: MutableState<Long>,
    private val pendingReminder: MutableState<EpgProgramme?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val channel = items[index]
        val programmes = channel.programmesFor(programmesById, programmesByName)
        // The start is inclusive and the stop exclusive: for a programme from 1000 to 2000, a now
        // of 2000 no longer counts as current. If programmes overlap, the earliest one in the list
        // wins.
        val current = programmes.firstOrNull { now.value in it.startMs until it.stopMs }
        // This takes the first later programme in list order, so it is the soonest one only when
        // the list is sorted by start time.
        val next = programmes.firstOrNull { it.startMs > now.value }
        GuideRow(
            channel = channel,
            current = current,
            next = next,
            onClick = { onPlay(channel) },
            onReminder = {
                // On Android 13+ the notification permission is requested first; the reminder is kept pending until then
                next
                    ?.takeIf { Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED }
                    ?.let { context.scheduleReminder(pendingReminder, it) }
                    ?: next?.let {
                        // The programme is stored before the request is launched, so it is already
                        // pending while the permission request is underway.
                        pendingReminder.value = it
                        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
            }
        )
    }
}
