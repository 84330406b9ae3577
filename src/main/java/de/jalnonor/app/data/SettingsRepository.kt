/*
 * Stores the low-spec mode flag and, until a value has been saved, derives it from whether
 * ActivityManager reports a low-RAM device.
 */
package de.jalnonor.app.data

import android.app.ActivityManager
import android.content.Context

class SettingsRepository(context: Context) {

    private val appContext = context.applicationContext
    private val preferences =
        appContext.getSharedPreferences("jalnonor_settings", Context.MODE_PRIVATE)

    fun isLowSpecMode(): Boolean {
        // contains separates an explicitly saved false from no saved value at all, which falls
        // through to the device check.
        if (preferences.contains(KEY_LOW_SPEC)) {
            return preferences.getBoolean(KEY_LOW_SPEC, false)
        }
        val activityManager = appContext.getSystemService(ActivityManager::class.java)
        return activityManager?.isLowRamDevice == true
    }

    fun saveLowSpecMode(enabled: Boolean) {
        preferences.edit().putBoolean(KEY_LOW_SPEC, enabled).apply()
    }

    private companion object {
        const val KEY_LOW_SPEC = "low_spec_mode"
    }
}
