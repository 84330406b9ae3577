package de.jalnonor.app.ui

import androidx.compose.ui.unit.Dp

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
