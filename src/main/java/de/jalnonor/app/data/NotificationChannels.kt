/*
 * Thin wrapper that builds a NotificationChannel, passing id, name and importance through
 * unchanged.
 */
package de.jalnonor.app.data

import android.app.NotificationChannel

class NotificationChannels {
    fun createNotificationChannel(id: String, name: CharSequence?, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

}
