/*
 * Draws the face-capture page: an optional retry chip, the current guide text, and an oval that
 * shows the front camera preview once permission is granted. The camera binding is a disposable
 * effect keyed on the overlay's attempt. A new attempt therefore disposes the old binding and
 * binds afresh against the same remembered preview view. Guide text and callbacks travel through
 * shared mutable states, so updates from the analyzer recompose the text.
 */
package com.ralbedor.guard.n1.face

import android.content.Context
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.runtime.DisposableEffect
import androidx.lifecycle.LifecycleOwner
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.StatusChip
import com.ralbedor.guard.n1.ui.Tone

internal class FaceCameraContent(
    private val overlay: FaceOverlay.Camera,
    private val context: Context,
    private val guide: MutableState<String>,
    private val gesture: FaceGesture,
    private val watchdog: FrameWatchdog,
    private val failed: MutableState<(CaptureFailure) -> Unit>,
    private val captured: MutableState<(FaceProof) -> Unit>,
    private val owner: LifecycleOwner,
    private val granted: MutableState<Boolean>,
) {
    @Composable
    fun FacePage(scope: ColumnScope) {
        with(scope) {
            // weight(1f) lets this column take the space left over in the parent column, and its
            // content is centred vertically.
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(GuardSpace.lg, Alignment.CenterVertically),
            ) {
                val retry = overlay.retry
                if (retry != null) {
                    StatusChip(
                        retry,
                        Tone.Warn,
                        Modifier.testTag("face-retry").semantics { },
                    )
                }
                // Reading guide.value here makes each guide update from the analyzer recompose
                // this text.
                Text(
                    text = guide.value,
                    modifier = Modifier.fillMaxWidth().semantics { },
                    style = MaterialTheme.typography.headlineLarge,
                    textAlign = TextAlign.Center,
                )
                FaceOval { FaceOval(this) }
            }
        }
    }

    @Composable
    fun FaceOval(scope: BoxScope) {
        with(scope) {
            val isGranted = granted.value
            // Without permission nothing is composed here, so no camera gets bound.
            if (isGranted) {
                // Remembered so that recompositions keep one PreviewView, which is the same view
                // the effect's Preview draws into.
                val view = remember {
                    PreviewView(context).apply {
                        scaleType = PreviewView.ScaleType.FILL_CENTER
                    }
                }
                AndroidView(
                    factory = { view },
                    modifier = Modifier.fillMaxSize(),
                )

                val attempt = overlay.attempt
                // When attempt changes, Compose runs the previous effect's onDispose and then
                // invokes the new CameraBindingEffect. On other recompositions the newly built
                // instance goes unused.
                DisposableEffect(
                    attempt,
                    CameraBindingEffect(context, gesture, watchdog, failed, guide, captured, owner, view),
                )
            }
        }
    }
}
