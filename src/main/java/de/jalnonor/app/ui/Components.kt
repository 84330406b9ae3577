package de.jalnonor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalnonor.app.ui.theme.Brand
import de.jalnonor.app.ui.theme.Ink800
import de.jalnonor.app.ui.theme.cyan
import de.jalnonor.app.ui.theme.foreground
import de.jalnonor.app.ui.theme.ink
import de.jalnonor.app.ui.theme.line
import de.jalnonor.app.ui.theme.muted
import de.jalnonor.app.ui.theme.panel
import de.jalnonor.app.ui.theme.rose

@Composable
fun PrimaryAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
) {
    Button(onClick = onClick, modifier = modifier, enabled = enabled) { ActionLabel(text, icon) }
}

/** Outlined counterpart of [PrimaryAction]; destructive actions are drawn in rose. */
@Composable
fun SecondaryAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    destructive: Boolean = false,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = if (destructive) rose else foreground),
    ) { ActionLabel(text, icon) }
}

@Composable
private fun ActionLabel(text: String, icon: ImageVector?) {
    icon?.let {
        Icon(it, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
    }
    Text(text)
}

@Composable
fun AppIconButton(icon: ImageVector, contentDescription: String, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.clip(CircleShape).background(panel)) {
        Icon(icon, contentDescription = contentDescription, tint = foreground)
    }
}

/** The app's mark: a rounded square in the brand gradient with the initial. */
@Composable
fun BrandMark(size: Dp = 40.dp) {
    Box(
        Modifier.size(size).clip(RoundedCornerShape(size / 4)).background(Brush.linearGradient(listOf(Brand, cyan))),
        contentAlignment = Alignment.Center,
    ) {
        Text("J", color = foreground, fontWeight = FontWeight.Bold, fontSize = (size.value * 0.5f).sp)
    }
}

/** Shows nothing without a message. */
@Composable
fun ErrorBanner(message: String?, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    if (message == null) return
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(rose.copy(alpha = 0.14f))
            .border(1.dp, rose.copy(alpha = 0.5f), RoundedCornerShape(16.dp))
            .padding(start = 14.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(message, color = foreground, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        IconButton(onClick = onDismiss) {
            Icon(Icons.Rounded.Close, contentDescription = "Meldung schließen", tint = rose)
        }
    }
}

@Composable
fun SettingsCard(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(panel)
            .border(1.dp, line, RoundedCornerShape(24.dp))
            .padding(20.dp),
    ) {
        Text(title, style = MaterialTheme.typography.titleLarge, color = foreground)
        Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = muted)
        Spacer(Modifier.height(14.dp))
        content()
    }
}

@Composable
fun LowSpecCardContent(lowSpecMode: Boolean, onLowSpecModeChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(lowSpecMode, role = Role.Switch, onValueChange = onLowSpecModeChange),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text("Low-Spec-Modus", style = MaterialTheme.typography.bodyLarge, color = foreground)
            Text(
                "Kleinerer Wiedergabepuffer und schlichtere Senderkarten für schwache Geräte.",
                style = MaterialTheme.typography.bodyMedium,
                color = muted,
            )
        }
        Switch(checked = lowSpecMode, onCheckedChange = null)
    }
}

/** Background of the full-screen pages. */
internal val screenBackground = Brush.verticalGradient(listOf(ink, Ink800, ink))
