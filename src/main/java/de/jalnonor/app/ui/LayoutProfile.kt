package de.jalnonor.app.ui

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Layout metrics for the current device class and window width.
 */
data class LayoutProfile(
    val deviceClass: DeviceClass,
    val widthDp: Int,
    /** Minimum size of a card cell in the grid. */
    val cardMinSize: Dp,
    val horizontalPadding: Dp,
    val contentMaxWidth: Dp,
) {
    /**
     * Inclusive: a width of exactly 840 dp is wide, 839 is not.
     */
    val isWide: Boolean get() = widthDp >= 840
    val isTelevision: Boolean get() = deviceClass == DeviceClass.TV
}

enum class DeviceClass { PHONE, TABLET, TV }

/** TV by UI mode, tablet from a smallest width of 600 dp, otherwise phone. */
@Composable
fun rememberLayoutProfile(): LayoutProfile {
    val configuration = LocalConfiguration.current
    val deviceClass = when {
        configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION -> DeviceClass.TV
        configuration.smallestScreenWidthDp >= 600 -> DeviceClass.TABLET
        else -> DeviceClass.PHONE
    }
    return remember(deviceClass, configuration.screenWidthDp) {
        LayoutProfile(
            deviceClass = deviceClass,
            widthDp = configuration.screenWidthDp,
            cardMinSize = if (deviceClass == DeviceClass.PHONE) 150.dp else 200.dp,
            horizontalPadding = if (deviceClass == DeviceClass.TV) 48.dp else if (deviceClass == DeviceClass.TABLET) 24.dp else 16.dp,
            contentMaxWidth = 760.dp,
        )
    }
}
