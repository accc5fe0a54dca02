package com.ralbedor.guard.n1.ui.simple

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ralbedor.guard.n1.time.ChileTime
import com.ralbedor.guard.n1.ui.DutyUiState
import com.ralbedor.guard.n1.ui.Tone
import com.ralbedor.guard.n1.ui.colors
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

/** Formato de hora (HH:mm) en la zona de Chile. */
val HOUR: DateTimeFormatter = ChileTime.HH_MM

@Composable
fun ShiftCorner(state: DutyUiState, time: OffsetDateTime?, modifier: Modifier = Modifier) {
    // The neutral tone's container color is the chip background.
    val colors = colors(Tone.Neutral)

    // A null time is passed to shiftCornerContent as is.
    ChipFrame(modifier, colors.container, shiftCornerContent(colors, state, time))
}
