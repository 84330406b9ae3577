/*
 * Renders two filter chips that share one Boolean state, so exactly one chip shows as selected at
 * any time. Tapping a chip writes that chip's fixed value into the state, which recomposes every
 * reader of it.
 */
package de.jalnonor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
internal class GuideFilterChips(
    private val onlyWithProgramme: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // This chip is selected when the flag is false. Tapping it while it is already
            // selected leaves the flag false rather than toggling it.
            FilterChip(
                selected = !onlyWithProgramme.value,
                onClick = { onlyWithProgramme.value = false },
                label = guideFilterAllLabel
            )
            FilterChip(
                selected = onlyWithProgramme.value,
                onClick = { onlyWithProgramme.value = true },
                label = guideFilterWithProgrammeLabel
            )
        }
    }
}
