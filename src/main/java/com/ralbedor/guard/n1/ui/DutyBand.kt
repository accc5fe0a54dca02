/*
 * Provides the settings action icon as a slot composable, sized by the shared GuardSize.iconAction
 * token rather than a literal dp value.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import cl.safedipro.guardia.R

/**
 * The content description lets accessibility services announce this icon.
 */
internal val dutyBandSettingsIconLambda: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_settings), contentDescription = "Ajustes",
        modifier = Modifier.size(size = GuardSize.iconAction))
}

/**
 * The colours of [tone]: status tones from the guard theme's status colours, Danger and Neutral
 * from the colour scheme.
 */
@Composable
fun colors(tone: Tone): ToneColors {
    val status = LocalGuardStatus.current
    val scheme = MaterialTheme.colorScheme
    return when (tone) {
        Tone.Neutral -> ToneColors(scheme.onSurfaceVariant, scheme.surfaceContainerHigh, scheme.onSurface)
        Tone.Info -> ToneColors(status.onInfoContainer, status.infoContainer, status.onInfoContainer)
        Tone.Ok -> ToneColors(status.ok, status.okContainer, status.onOkContainer)
        Tone.Warn -> ToneColors(status.warn, status.warnContainer, status.onWarnContainer)
        Tone.Late -> ToneColors(status.late, status.lateContainer, status.late)
        Tone.Danger -> ToneColors(scheme.error, scheme.errorContainer, scheme.onErrorContainer)
        Tone.Accent -> ToneColors(status.accent, status.accent, status.onAccent)
    }
}

/** Same as [colors] with the tone as receiver. */
@JvmName("toneColors")
@Composable
fun Tone.colors(): ToneColors = colors(this)
