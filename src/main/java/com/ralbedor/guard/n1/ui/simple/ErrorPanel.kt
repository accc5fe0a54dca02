/*
 * Builds full-screen status panels and a self-dismissing save confirmation for the simple UI.
 * ErrorPanel only picks error colours and heading semantics, then hands everything to SystemPanel,
 * which lays out a circled icon, a centred title with an optional subtitle, and one large primary
 * action at the bottom. ConfirmToast shows a stage's status icon and texts, then calls onDismiss
 * on its own once a timer runs out. The toast is one polite live region, so accessibility services
 * announce it as a single message.
 */
package com.ralbedor.guard.n1.ui.simple

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign

import cl.safedipro.guardia.R

import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.SyncStage
import kotlinx.coroutines.delay

/**
 * Estado de error a pantalla completa: ícono grande y una sola acción clara.
 */
@Composable
fun ErrorPanel(
    title: String,
    actionLabel: String,
    actionIcon: Int,
    onAction: () -> Unit,
    modifier: Modifier,
    icon: Int = R.drawable.ic_warning_filled,
) {
    copyRule({ title })
    val colors = MaterialTheme.colorScheme
    // Error panels always mark the title as a heading, so screen readers can jump straight to what
    // went wrong.
    SystemPanel(
        title = title,
        actionLabel = actionLabel,
        actionIcon = actionIcon,
        onAction = onAction,
        modifier = modifier,
        icon = icon,
        iconTint = colors.error,
        container = colors.errorContainer,
        isHeading = true,
    )
}

/** Shared full-screen system-state layout. */
@Composable
fun SystemPanel(
    title: String,
    actionLabel: String,
    actionIcon: Int,
    onAction: () -> Unit,
    modifier: Modifier,
    icon: Int,
    iconTint: Color,
    container: Color,
    subtitle: String? = null,
    isHeading: Boolean = false,
) {
    // The caller's modifier has to give the column a bounded height, or the two weighted spacers
    // below cannot share out the free space.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(GuardSpace.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This spacer and the one above the action take equal shares of the leftover height, which
        // keeps the icon and text centred between the top edge and the button.
        Spacer(Modifier.weight(1f))
        // The circle is twice the touch size and the icon inside is one touch size, so the
        // container shows a ring half a touch size wide around the glyph.
        Box(
            modifier =
                Modifier
                    .size(GuardSize.touch * 2)
                    .clip(CircleShape)
                    .background(container),
            contentAlignment = Alignment.Center,
        ) {
            // The icon gets no content description because the title next to it already says what
            // the state is.
            Icon(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(GuardSize.touch),
                tint = iconTint,
            )
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(GuardSpace.sm),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.headlineMedium,
                textAlign = TextAlign.Center,
                modifier = Modifier.semantics { if (isHeading) heading() },
            )
            // Without a subtitle the inner column holds only the title, so no spacedBy gap is
            // added below it.
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
        }
        Spacer(Modifier.weight(1f))
        // The fixed 80.dp minimum keeps the only action large enough to hit easily.
        BigAction(
            label = actionLabel,
            icon = actionIcon,
            onClick = onAction,
            modifier = Modifier.fillMaxWidth(),
            style = BigActionStyle.Primary,
            false,
            minSize = 80.dp,
        )
    }
}

/**
 * Confirmation that takes the page's place after something was saved: the stage's status icon,
 * [title], the optional [message] and [detail], and the stage's sentence, read out as it appears.
 * It dismisses itself after [durationMillis]; [action] offers a next step (e.g. "Otra encomienda").
 */
@Composable
fun ConfirmToast(
    title: String,
    stage: SyncStage,
    onDismiss: () -> Unit,
    message: String? = null,
    detail: String? = null,
    glyph: StatusGlyph = stage.mark().glyph,
    sentence: String = stage.mark().sentence,
    durationMillis: Long = 4000,
    action: (@Composable () -> Unit)? = null,
) {
    // Holding the latest onDismiss in state lets the running timer call the newest lambda after a
    // recomposition without restarting the delay.
    val dismiss = rememberUpdatedState(onDismiss)
    // Keyed on what is shown, so a new confirmation restarts the timer.
    LaunchedEffect(title, message, detail, stage) {
        // durationMillis is not a key, so changing only the duration leaves the running timer as
        // it is; leaving composition cancels the delay and dismiss is never called.
        delay(durationMillis)
        dismiss.value()
    }
    Column(
        modifier = Modifier.fillMaxWidth().testTag("confirm-toast").semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
        verticalArrangement = Arrangement.spacedBy(GuardSpace.md),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The stage sentence serves as both the icon's description and the visible line below, so
        // it reaches accessibility services even though the icon is decorative.
        StatusIcon(stage, size = GuardSize.touch, glyph = glyph, description = sentence)
        // An empty title is skipped, so no empty heading node is created.
        if (title.isNotEmpty()) {
            Text(title, style = MaterialTheme.typography.headlineMedium, textAlign = TextAlign.Center, modifier = Modifier.semantics { heading() })
        }
        if (!message.isNullOrEmpty()) Text(message, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        if (!detail.isNullOrEmpty()) Text(detail, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        Text(sentence, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        // The optional action sits last in the merged column, below the stage sentence.
        action?.invoke()
    }
}
