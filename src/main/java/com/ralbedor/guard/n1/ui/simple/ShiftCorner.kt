/*
 * Shows the shift time chip. ShiftCorner takes the neutral tone colours and hands ChipFrame the
 * container colour plus the content lambda from shiftCornerContent. That lambda draws the schedule
 * icon and the time in HH:mm after shifting the instant into ChileTime.ZONE, or an em dash when
 * time is null.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.ui.ToneColors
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
    val colors = colors(Tone.Neutral)

    // The content lambda is built with the same neutral colours, so the icon and text use
    // onContainer over the chip's container colour.
    ChipFrame(modifier, colors.container, shiftCornerContent(colors, state, time))
}

/** The corner's content: the clock glyph and the time, or a dash while there is none. */
private fun shiftCornerContent(colors: ToneColors, state: DutyUiState, time: OffsetDateTime?): @Composable () -> Unit = {
    Icon(painterResource(R.drawable.ic_schedule), contentDescription = null, modifier = Modifier.size(20.dp), tint = colors.onContainer)
    Text(
        time?.atZoneSameInstant(ChileTime.ZONE)?.format(HOUR) ?: "—",
        style = MaterialTheme.typography.labelLarge,
        color = colors.onContainer,
    )
}
