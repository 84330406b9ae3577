package de.jalnonor.app

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat

import de.jalnonor.app.data.AppLog
import de.jalnonor.app.ui.JalnoNorRoot
import de.jalnonor.app.ui.theme.JalnoNorTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLog.install(applicationContext)
        // False lets content draw behind the system bars, so the composables must handle insets
        // themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContent {
            JalnoNorTheme {
                JalnoNorRoot()
            }
        }
    }
}
