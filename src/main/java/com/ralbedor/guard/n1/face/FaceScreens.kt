/*
 * Compose screens for the identity-capture overlay of the duty flow: a consent page, then a
 * front-camera page. The overlay value picks the screen, and every button and system back press
 * goes through the callbacks in FaceActions. The camera page keeps the permission state and, for
 * each attempt, a random gesture, an instruction text and a fresh FrameWatchdog. It passes these
 * to the preview, which binds the camera in an effect keyed on the attempt. A separate effect
 * watches the frames. Callbacks are wrapped with rememberUpdatedState so these long-lived effects
 * always call the latest actions.
 */
package com.ralbedor.guard.n1.face

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.ui.Cta
import com.ralbedor.guard.n1.ui.EnterDutySteps
import com.ralbedor.guard.n1.ui.GuardPrimary
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.GuardType
import com.ralbedor.guard.n1.ui.LocalGuardStatus
import com.ralbedor.guard.n1.ui.StatusChip
import com.ralbedor.guard.n1.ui.Tone
import com.ralbedor.guard.n1.ui.colors
import com.ralbedor.guard.n1.ui.simple.BackTap
import kotlin.random.Random

/** The overlay the duty flow hosts for identity capture: the consent gate, then the camera. */
@Composable
fun FaceOverlayScreen(overlay: FaceOverlay, actions: FaceActions) {
    // The system back gesture is caught in both overlay states and sent to actions.back, the same
    // callback as the on-screen back tap.
    BackHandler(onBack = actions.back)
    when (overlay) {
        FaceOverlay.Consent -> FaceConsent(actions.accept, actions.back)
        is FaceOverlay.Camera -> FaceCamera(overlay, actions)
    }
}

/** Shared screen shell: back tap + steps header, then the content column. */
@Composable
fun FacePage(tag: String, back: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Padding by the safe-drawing insets keeps the header clear of the status bar and cutouts.
    // Only the start, end and bottom edges get extra spacing on top of that.
    Column(
        Modifier.fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(start = GuardSpace.lg, end = GuardSpace.lg, bottom = GuardSpace.lg)
            .testTag(tag),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // The header is capped at contentMax width, and weight(1f) gives the steps indicator
        // whatever width BackTap leaves.
        Row(
            Modifier.widthIn(max = GuardSize.contentMax).fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BackTap(back)
            EnterDutySteps(Modifier.weight(1f), true, roomyLetter())
        }
        // weight(1f) gives the content column all the height under the header, so a weighted child
        // such as the camera column can centre itself vertically in that space.
        Column(
            Modifier.weight(1f).widthIn(max = GuardSize.contentMax).fillMaxWidth(),
            horizontalAlignment = Alignment.Start,
        ) {
            content()
        }
    }
}

/**
 * The consent page explains how the photo is used, and its only way forward is the accept button.
 * When the font scale is above 1.3, smaller base sizes are chosen: the heading drops from
 * screenHeading and 31.sp to sectionHeading and 25.sp, so scaled-up text still fits.
 */
@Composable
fun FaceConsent(accept: () -> Unit, back: () -> Unit) {
    val roomy = roomyLetter()
    FacePage("face-consent", back) {
        val ink = MaterialTheme.colorScheme
        val status = LocalGuardStatus.current

        // A local helper so every section uses the same heading and body styles and takes the
        // theme colours captured above. Its top padding separates it from the block before.
        @Composable
        fun section(heading: String, body: String) {
            Text(
                text = heading,
                fontSize = 16.sp,
                lineHeight = 23.sp,
                fontWeight = FontWeight.Bold,
                color = ink.onSurface,
                modifier = Modifier.padding(top = GuardSpace.xs),
            )
            Text(
                text = body,
                fontSize = 14.sp,
                lineHeight = 21.sp,
                color = ink.onSurfaceVariant,
            )
        }
        Text(
            text = "Verificación de identidad",
            fontSize = if (!roomy) GuardType.sectionHeading else GuardType.screenHeading,
            lineHeight = if (!roomy) 25.sp else 31.sp,
            fontWeight = FontWeight.Bold,
            color = ink.onSurface,
            modifier = Modifier.padding(bottom = GuardSpace.lg),
        )
        section(
            heading = "¿Para qué se pide?",
            body = "Confirmar que quien está en turno eres tú, para proteger a " +
                "clientes y compañeros. Y guardar el acta de esta entrada.",
        )
        section(
            heading = "Cómo funciona",
            body = "La foto se toma con la cámara del teléfono; esta app no " +
                "accede a la galería.",
        )
        section(
            heading = "Qué pasa con la imagen",
            body = "Solo la foto mínima para crear el acta. La imagen biométrica " +
                "no se usa para verificación automática ni reconocimiento facial; " +
                "si falla la captura, se registra la entrada igual.",
        )
        Row(
            Modifier.fillMaxWidth().padding(top = GuardSpace.sm)
                .minimumInteractiveComponentSize(),
            verticalAlignment = Alignment.Top,
        ) {
            // The accent-coloured dot is hairline-sized and clipped round. Its xs top padding
            // lines it up with the first line of the note beside it.
            Spacer(
                Modifier.padding(top = GuardSpace.xs).size(GuardSize.hairline)
                    .clip(CircleShape).background(status.accent),
            )
            Spacer(Modifier.size(GuardSpace.md))
            Text(
                text = "La imagen queda respaldada por Torre Norte; la revisión ocurre solo si falla tu captura.",
                fontSize = if (!roomy) 12.sp else 13.sp,
                lineHeight = if (!roomy) 17.sp else 19.sp,
                fontWeight = FontWeight.Medium,
                color = ink.onSurfaceVariant,
            )
        }
        // The extra lg + sm top spacing sets the button apart from the text above it.
        Box(Modifier.fillMaxWidth().padding(top = GuardSpace.lg + GuardSpace.sm),
            contentAlignment = Alignment.Center) {
            GuardPrimary(
                text = Cta.ContinueFace.text, onClick = accept,
                modifier = Modifier.fillMaxWidth(), testTag = "face-consent-accept",
            )
        }
    }
}

@Composable
fun FaceCamera(camera: FaceOverlay.Camera, actions: FaceActions) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // The permission launcher and the effects below can outlive a recomposition. Reading callbacks
    // through State makes them call the current actions, not the ones from the first composition.
    val onFailed = rememberUpdatedState(actions.failed)
    val onCaptured = rememberUpdatedState(actions.captured)
    // Read once when the screen is first composed. After that, only the permission result below
    // changes this value.
    val granted = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    // A denial reports CaptureFailure.Permission. A grant sets granted to true, which shows the
    // preview and re-keys the watchdog and the frame watcher.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        granted.value = ok
        if (!ok) onFailed.value(CaptureFailure.Permission)
    }
    // Ask for the camera once, when the screen first appears without the grant.
    LaunchedEffect(Unit) {
        requestCameraIfNotGranted(launcher, granted)
    }
    // Instruction and gesture are drawn anew on every attempt so retries vary.
    val instruction = remember(camera.attempt) { mutableStateOf("Mira la c\u00e1mara") }
    val gesture = remember(camera.attempt) {
        // Picks a uniform index in [0, size). With three entries, for example, nextInt(3) returns
        // 0, 1 or 2.
        FaceGesture.entries[Random.Default.nextInt(FaceGesture.entries.size)]
    }
    // A new watchdog is made when the attempt or the grant changes, with lastAtMs set to now. Time
    // spent before the grant or in an earlier attempt therefore never counts as a stall.
    val watchdog = remember(camera.attempt, granted.value) {
        val startedAt = SystemClock.elapsedRealtime()
        FrameWatchdog().apply { lastAtMs = startedAt }
    }
    // A stalled frame stream ends the attempt as a failure.
    LaunchedEffect(camera.attempt, granted.value) {
        // Restarts on the same keys as the watchdog, so it always watches the current instance. A
        // restart cancels the previous coroutine.
        watchCameraFrames(watchdog, granted, onFailed)
    }
    FacePage("face-camera", actions.back) {
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(GuardSpace.lg, Alignment.CenterVertically),
        ) {
            // Copied to a local so the null check smart-casts. A non-null message shows as a
            // warning chip above the instruction.
            val retry = camera.retry
            if (retry != null) {
                StatusChip(retry, Tone.Warn, Modifier.testTag("face-retry"))
            }
            Text(
                text = instruction.value,
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.headlineLarge,
                textAlign = TextAlign.Center,
            )
            FaceOval {
                // Until the grant arrives the oval stays empty on its surfaceDim background, and
                // no camera is bound.
                if (granted.value) {
                    FaceCameraPreview(
                        camera = camera,
                        context = context,
                        owner = owner,
                        gesture = gesture,
                        watchdog = watchdog,
                        guide = instruction,
                        captured = onCaptured,
                        failed = onFailed,
                    )
                }
            }
        }
    }
}

/**
 * The front camera inside the oval: its preview, bound with the face analysis for [camera]'s
 * attempt; a new attempt releases the binding and binds afresh.
 */
@Composable
fun FaceCameraPreview(
    camera: FaceOverlay.Camera,
    context: Context,
    owner: LifecycleOwner,
    gesture: FaceGesture,
    watchdog: FrameWatchdog,
    guide: MutableState<String>,
    captured: State<(FaceProof) -> Unit>,
    failed: State<(CaptureFailure) -> Unit>,
) {
    // The PreviewView is made once and reused across attempts, so only the camera binding is
    // rebuilt. FILL_CENTER fills the oval and crops the overflow.
    val view = remember {
        PreviewView(context).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }
    // The factory hands back the remembered view instead of making a new one.
    AndroidView(factory = PreviewViewProvider(view), modifier = Modifier.fillMaxSize())
    // Only camera.attempt is a key. The binding effect is run as built in the composition where
    // the attempt changed, so it takes that attempt's gesture and watchdog. The previous binding
    // is disposed first. The first run happens only once the preview is composed, which is after
    // the grant.
    DisposableEffect(
        camera.attempt,
        CameraBindingEffect(context, gesture, watchdog, failed, guide, captured, owner, view),
    )
}

/** Oval framing guide around the camera preview. */
@Composable
fun ColumnScope.FaceOval(content: @Composable BoxScope.() -> Unit) {
    // weight(1f, fill = false) lets the oval shrink to fit the height left over but never stretch
    // past its own size. At 80% of a 375dp width (300dp), the 5:6.875 ratio gives about 412dp of
    // height. The hairline outer ring, the sm gap, the clip and the accent inner stroke are
    // applied in that order. CircleShape uses 50% corners, so this tall box gets a pill outline.
    val ink = MaterialTheme.colorScheme
    val status = LocalGuardStatus.current
    Box(
        Modifier.weight(1f, fill = false)
            .fillMaxWidth(0.8f).aspectRatio(5f / 6.875f)
            .testTag("face-oval")
            .border(GuardSize.hairline, ink.outlineVariant, CircleShape)
            .padding(GuardSpace.sm).clip(CircleShape)
            .background(ink.surfaceDim)
            .border(GuardSize.stroke, status.accent, CircleShape),
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

/** Round badge with the visibility icon, tinted from the accent tone. */
@Composable
fun FaceMark(size: Dp) {
    // The badge takes its fill and icon tint from the accent palette, and its border from the
    // current guard status accent.
    val palette = colors(Tone.Accent)
    val status = LocalGuardStatus.current
    Box(
        Modifier.size(size)
            .clip(CircleShape).background(palette.container)
            .border(GuardSize.stroke, status.accent, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is half the badge size, for example 24dp in a 48dp badge. Its null description
        // marks it as decorative.
        Icon(
            painter = painterResource(R.drawable.ic_visibility),
            contentDescription = null,
            modifier = Modifier.size(size / 2), tint = palette.onContainer,
        )
    }
}

/** True while the font scale leaves room for the roomy layout (up to 1.3×). */
@Composable
fun roomyLetter(): Boolean = LocalDensity.current.fontScale <= 1.3f
