package de.jalnonor.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import de.jalnonor.app.ui.theme.cyan
import de.jalnonor.app.ui.theme.line

// Unbestimmter Ladebalken als eigene Listenzeile
fun LazyListScope.loadingIndicatorItem() {
    // No progress value is passed, so the bar is indeterminate. A 99dp corner radius exceeds the
    // bar height, which fully rounds both ends.
    item {
        LinearProgressIndicator(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(99.dp)),
            color = cyan,
            trackColor = line,
        )
    }
}
