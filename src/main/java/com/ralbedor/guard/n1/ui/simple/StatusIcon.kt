package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.ralbedor.guard.n1.ui.LocalGuardStatus
import com.ralbedor.guard.n1.ui.SyncStage

/** Semantics property carrying the glyph an icon shows. */
val StatusGlyphKey = SemanticsPropertyKey<StatusGlyph>(name = "StatusGlyph")

/**
 * Puts the shown glyph into the semantics tree, so an icon can be matched by glyph instead of by
 * its description text.
 */
var SemanticsPropertyReceiver.statusGlyph: StatusGlyph by StatusGlyphKey

/**
 * The tint follows the glyph, not the stage, so passing another glyph also changes the color. A
 * custom description replaces only the spoken text.
 */
@Composable
fun StatusIcon(
    stage: SyncStage,
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
    /** Defaults to the glyph of the stage's mark. */
    glyph: StatusGlyph = stage.mark().glyph,
    /** Content description; defaults to the sentence of the stage's mark. */
    description: String = stage.mark().sentence,
) = Icon(
    painter = painterResource(glyph.icon),
    contentDescription = description,
    modifier =
        modifier
            .size(size)
            .semantics(
                mergeDescendants = false,
                properties = { statusGlyph = glyph },
            ),
    tint = glyph.tint(),
)

/**
 * Maps each sync stage to its glyph, short word and spoken sentence; a new stage
 * has to be given one here or the `when` does not compile.
 */
fun SyncStage.mark(): StatusMark =
    when (this) {
        // Queued and Sending share the Clock glyph and tint; only the word and sentence tell
        // them apart.
        SyncStage.Queued ->
            StatusMark(
                StatusGlyph.Clock,
                word = "En cola",
                sentence = "En cola en el teléfono, sin confirmar por el servidor",
            )
        SyncStage.Sending ->
            StatusMark(
                StatusGlyph.Clock,
                word = "Enviando",
                sentence = "Enviando, sin confirmar por el servidor",
            )
        // Unconfirmed is the only stage shown with Alert.
        SyncStage.Unconfirmed ->
            StatusMark(
                StatusGlyph.Alert,
                word = "No enviado",
                sentence = "No enviado: el servidor no lo confirmó. Reintenta.",
            )
        // Check only means the server received it; DoubleCheck is kept for Seen, so the two
        // glyphs must not be swapped.
        SyncStage.Confirmed ->
            StatusMark(
                StatusGlyph.Check,
                word = "Enviado",
                sentence = "Enviado: el servidor lo recibió. No indica que alguien lo haya visto.",
            )
        SyncStage.Seen ->
            StatusMark(
                StatusGlyph.DoubleCheck,
                word = "Visto",
                sentence = "Visto por la otra persona, según el servidor",
            )
    }

/**
 * Tint for each glyph: the guard theme's warn color for the clock, color scheme
 * roles for the rest.
 */
@Composable
fun StatusGlyph.tint(): Color =
    when (this) {
        StatusGlyph.Clock -> LocalGuardStatus.current.warn
        StatusGlyph.Check -> MaterialTheme.colorScheme.onSurfaceVariant
        StatusGlyph.DoubleCheck -> MaterialTheme.colorScheme.primary
        StatusGlyph.Alert -> MaterialTheme.colorScheme.error
    }
