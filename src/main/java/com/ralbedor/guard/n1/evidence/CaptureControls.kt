package com.ralbedor.guard.n1.evidence

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.LocalGuardStatus
import com.ralbedor.guard.n1.ui.PrimaryButton
import com.ralbedor.guard.n1.ui.simple.BigAction
import com.ralbedor.guard.n1.ui.simple.BigActionStyle

/**
 * All of the capture screen's **chrome** around the live viewfinder: the viewfinder
 * box with its overlays, the shutter and the secondary actions, stacked in one column.
 *
 * The outer `widthIn(contentMax)` gives the stack a readable measure on a wide screen
 * and lets it fill a narrow one.
 */
@Composable
internal fun CameraLayout(chrome: CameraChrome, callbacks: CameraCallbacks, modifier: Modifier = Modifier, viewfinder: @Composable BoxScope.() -> Unit) {
    // TopCenter so the fixed-max-width block centres against the full-width box; the
    // inner Column still stretches to fill the bounded max width.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // widthIn comes before fillMaxSize, so the column fills the screen only up to contentMax.
        // On a wider screen it stays contentMax wide, and the lg padding is taken from inside that
        // width.
        Column(
            modifier = Modifier
                .widthIn(max = GuardSize.contentMax)
                .fillMaxSize()
                .padding(GuardSpace.lg),
            verticalArrangement = Arrangement.spacedBy(GuardSpace.md),
        ) {
            // The viewfinder owns the spare height and always sits on black.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .clip(MaterialTheme.shapes.medium)
                    .background(Color.Black)
                    .testTag("capture-viewfinder"),
                contentAlignment = Alignment.TopStart,
            ) {
                // The viewfinder content is the Box's first child, so everything drawn after it
                // (toggles, error, guide line) paints on top of the feed.
                viewfinder()

                // The flash and torch toggles are overlaid on the viewfinder, not laid
                // out beside the stack.
                val flash = chrome.flash
                // The torch toggle sits inside this check too, so when chrome.flash is null
                // neither toggle appears, even though chrome.torch is not nullable.
                if (flash != null) {
                    Row(
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(GuardSpace.sm),
                        horizontalArrangement = Arrangement.spacedBy(GuardSpace.sm),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Lit whenever the flash is not Off.
                        val cycles = flash != FlashChoice.Off
                        // The word and the spoken description both come from the current
                        // FlashChoice, so cycling the flash changes both.
                        CameraToggle(
                            icon = R.drawable.ic_bolt,
                            word = flash.word,
                            description = flash.description,
                            raised = cycles,
                            tag = "capture-flash",
                            onClick = callbacks.onCycleFlash,
                        )

                        // One Boolean drives both the accent fill and the accessibility state, so
                        // the look and what is announced cannot disagree.
                        val torchControl = chrome.torch
                        CameraToggle(
                            icon = R.drawable.ic_flashlight_on,
                            word = "Luz",
                            description = if (torchControl) "Linterna: sí" else "Linterna: no",
                            raised = torchControl,
                            tag = "capture-torch",
                            onClick = callbacks.onToggleTorch,
                        )
                    }
                }

                val error = chrome.error
                // With an error present, the error message is centred over the feed and the guide
                // line below is suppressed, so only one message shows at a time.
                if (error != null) {
                    CameraError(error, Modifier.align(Alignment.Center))
                }

                // The guide line is shown only while there is no error.
                if (error == null) {
                    val guideLine = chrome.guideLine
                    if (guideLine != null) {
                        OnPicture(
                            text = guideLine,
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .padding(GuardSpace.sm),
                        )
                    }
                }
            }

            val stage = chrome.stage
            // While Taking or Saving, the label becomes progress text; every other stage shows the
            // caller's chrome.shutter text.
            val shutter = when (stage) {
                ShutterStage.Taking -> "Tomando la foto…"
                ShutterStage.Saving -> "Guardando…"
                else -> chrome.shutter
            }
            // The button is enabled only in Ready, so taps during Taking or Saving, or in any
            // other stage, do not reach onShoot.
            PrimaryButton(
                label = shutter,
                onClick = callbacks.onShoot,
                enabled = stage == ShutterStage.Ready,
                icon = R.drawable.ic_photo_camera,
                modifier = Modifier.testTag("capture-shutter"),
            )

            val writeByHand = chrome.writeByHand
            Row(
                modifier = Modifier
                    // fillMaxWidth gives the `weight(1f)` pair a width to split.
                    .fillMaxWidth()
                    .padding(end = GuardSize.touch),
                horizontalArrangement = Arrangement.spacedBy(GuardSpace.md),
                verticalAlignment = Alignment.Top,
            ) {
                BigAction(
                    label = chrome.cancelLabel,
                    icon = R.drawable.ic_close,
                    onClick = callbacks.onCancel,
                    modifier = Modifier.weight(1f),
                    style = BigActionStyle.Outline,
                    writeByHand,
                )

                // Without this second weighted child, the cancel action is the only weight(1f) in
                // the row and takes its whole width.
                if (writeByHand) {
                    BigAction(
                        label = "Escribir",
                        icon = R.drawable.ic_edit,
                        style = BigActionStyle.Outline,
                        onClick = callbacks.onWriteByHand,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

/**
 * A camera toggle on the viewfinder: an icon above its short word, filled with the
 * accent while [raised] and with a translucent black scrim otherwise.
 */
@Composable
private fun CameraToggle(
    @DrawableRes icon: Int,
    word: String,
    description: String,
    raised: Boolean,
    tag: String,
    onClick: () -> Unit,
) {
    val colors = LocalGuardStatus.current
    // This uses the same 0.6 black scrim as CameraError and OnPicture, so every overlay stays
    // legible on the feed in the same way.
    val fill = if (raised) colors.accent else Color.Black.copy(alpha = 0.6f)
    val content = if (raised) colors.onAccent else Color.White

    Surface(
        onClick = onClick,
        // At least a touch target in both directions.
        modifier = Modifier
            .sizeIn(minWidth = GuardSize.touch, minHeight = GuardSize.touch)
            .semantics {
                // The selected state and stateDescription let a screen reader announce whether the
                // toggle is on. The word alone only names the toggle.
                selected = raised
                stateDescription = description
            }
            .testTag(tag),
        shape = MaterialTheme.shapes.medium,
        color = fill,
        contentColor = content,
    ) {
        Column(
            modifier = Modifier.padding(GuardSpace.sm),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // There is no contentDescription, because the Text word below and the stateDescription
            // already describe this control. A description here would be read twice.
            Icon(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(GuardSize.icon),
            )
            Text(text = word, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/** The camera error, on the black viewfinder it sits over. */
@Composable
private fun CameraError(text: String, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.padding(GuardSpace.lg),
        shape = MaterialTheme.shapes.medium,
        // Translucent scrim over the black viewfinder.
        color = Color.Black.copy(alpha = 0.6f),
        contentColor = Color.White,
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(GuardSpace.lg),
        )
    }
}

/**
 * Plain text ON the feed — the translucent scrim is what keeps it legible over a
 * viewfinder whose brightness this screen does not control.
 */
@Composable
private fun OnPicture(text: String, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.small,
        color = Color.Black.copy(alpha = 0.6f),
        contentColor = Color.White,
    ) {
        Text(text = text, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(GuardSpace.sm))
    }
}
