/*
 * Provides the settings action icon as a slot composable, sized by the shared GuardSize.iconAction
 * token rather than a literal dp value.
 */
package com.ralbedor.guard.n1.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.core.content.ContextCompat
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.dictation.DictationController
import com.ralbedor.guard.n1.dictation.DictationState
import com.ralbedor.guard.n1.dictation.SpeechEngine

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

/**
 * The screen's main button: full width, one touch target high, filled with the accent colour, or
 * with the SOS colour when [danger]. [icon] sits before the label.
 */
@Composable
fun PrimaryButton(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    danger: Boolean = false,
    @DrawableRes icon: Int? = null,
) {
    val status = LocalGuardStatus.current
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = GuardSize.touch),
        enabled = enabled,
        shape = MaterialTheme.shapes.small,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (danger) status.sos else status.accent,
            contentColor = if (danger) status.onSos else status.onAccent,
        ),
    ) {
        ButtonLabel(label, icon)
    }
}

/** The second choice beside a [PrimaryButton]: full width and outlined. */
@Composable
fun SecondaryButton(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    @DrawableRes icon: Int? = null,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = GuardSize.touch),
        enabled = enabled,
        shape = MaterialTheme.shapes.small,
        border = BorderStroke(GuardSize.hairline, MaterialTheme.colorScheme.outline),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
    ) {
        ButtonLabel(label, icon)
    }
}

/** A text-only button for minor actions, one touch target high. */
@Composable
fun QuietButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    TextButton(onClick = onClick, modifier = modifier.heightIn(min = GuardSize.touch)) {
        Text(label, style = MaterialTheme.typography.labelLarge, textAlign = TextAlign.Center)
    }
}

@Composable
private fun ButtonLabel(label: String, @DrawableRes icon: Int?) {
    if (icon != null) {
        Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(GuardSize.icon))
        Spacer(Modifier.width(GuardSpace.sm))
    }
    Text(label, style = MaterialTheme.typography.labelLarge, textAlign = TextAlign.Center)
}

/**
 * A dictation controller that hands what was heard to [onText], made again when [keys] change.
 * It asks for the microphone when the controller wants it, and stops listening when it leaves.
 */
@Composable
fun rememberDictation(vararg keys: Any?, onText: (String) -> Unit): DictationController {
    val context = LocalContext.current
    val latest = rememberUpdatedState(onText)
    val dictation = remember(*keys) {
        DictationController(
            SpeechEngine(context),
            {
                ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
            },
            { latest.value(it) },
        )
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) dictation.listen() else dictation.state = DictationState.PermissionDenied
    }
    LaunchedEffect(dictation, dictation.state) { DictationMicPermissionRequest(dictation, permission).invoke(this) }
    DisposableEffect(dictation) { onDispose { dictation.cancel() } }
    return dictation
}

/** The microphone button: starts dictation, or stops it while listening. */
@Composable
fun DictationMic(dictation: DictationController, modifier: Modifier = Modifier) {
    val listening = dictation.state is DictationState.Listening
    IconButton(onClick = { dictation.tap() }, modifier = modifier.size(GuardSize.iconButton)) {
        Icon(
            painterResource(if (listening) R.drawable.ic_stop else R.drawable.ic_mic),
            contentDescription = if (listening) "Terminar dictado" else "Dictar",
            tint = if (listening) LocalGuardStatus.current.accent else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** The text field's trailing microphone, or none where the phone cannot recognise speech. */
fun DictationController.trailingMic(testTag: String): (@Composable () -> Unit)? =
    if (available) {
        { DictationMic(this, Modifier.testTag(testTag)) }
    } else {
        null
    }

/** A rounded pill with a short status word in the colours of [tone]. */
@Composable
fun StatusChip(label: String, tone: Tone, modifier: Modifier = Modifier) {
    val colors = tone.colors()
    Text(
        label,
        modifier = modifier
            .clip(CircleShape)
            .background(colors.container)
            .padding(horizontal = GuardSpace.md, vertical = GuardSpace.xs),
        color = colors.onContainer,
        maxLines = 1,
        style = MaterialTheme.typography.labelMedium,
    )
}
