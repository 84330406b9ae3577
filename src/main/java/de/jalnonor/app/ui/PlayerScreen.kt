package de.jalnonor.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Zurück-Schaltfläche über dem Player
@Composable
fun PlayerBackButton(onBack: () -> Unit) {
    // The tint is fixed white and does not follow the theme. The description is what screen
    // readers announce.
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Zurück zur Bibliothek", tint = Color.White)
    }
}
