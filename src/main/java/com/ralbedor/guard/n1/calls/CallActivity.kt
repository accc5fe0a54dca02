/*
 * Places or answers the single call through CallController once the microphone (and, for video,
 * the camera) is granted, and draws the call from state flows. onCreate collects the session's
 * view, the speaker flag and CallVideo's tracks and passes them to CallScreen, whose buttons call
 * back into CallController or into the activity's own helpers. A permission request stores the
 * call mode and the answer flag in fields, and the result callback reads them to choose between
 * accept, call and noMic. CallScreen chooses the status text and buttons from the phase, and
 * CallPictures and TrackView attach WebRTC tracks to SurfaceViewRenderers.
 */
package com.ralbedor.guard.n1.calls

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.collectAsState
import androidx.core.content.ContextCompat
import com.ralbedor.guard.n1.incident.CentralPhoneRules
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.viewinterop.AndroidView
import cl.safedipro.guardia.R
import com.ralbedor.guard.n1.ui.GuardSize
import com.ralbedor.guard.n1.ui.GuardSpace
import com.ralbedor.guard.n1.ui.simple.BigAction
import com.ralbedor.guard.n1.ui.simple.BigActionStyle
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Hosts [CallScreen] for the process's one call. Started with [ACTION_CALL] or [ACTION_VIDEO] it
 * calls Central once the microphone (and for video the camera) is allowed; with any other action
 * it shows the call that is on, such as Central ringing. [EXTRA_PHONE] is Central's phone, offered
 * when a call of ours does not go through.
 */
class CallActivity : ComponentActivity() {

    /**
     * Mode of the pending permission request. withMic sets it just before launching, and the
     * result callback clears it, so a result that arrives with nothing pending is ignored.
     */
    private var asked: CallMode? = null
    /**
     * Whether the pending request was for answering rather than placing a call; it is read only
     * when the result comes back.
     */
    private var answering = false

    /**
     * Registered as a property so the launcher exists before the activity starts. withMic asks
     * only for permissions not yet held, so when only the camera was missing, the result map has
     * no RECORD_AUDIO entry and the check falls back to the current grant.
     */
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val mode = asked ?: return@registerForActivityResult
        asked = null
        // Without the microphone there is no call; a refused camera only leaves our video out.
        if ((result[Manifest.permission.RECORD_AUDIO] ?: (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)) != true) CallController.noMic(this, mode)
        else if (answering) CallController.accept(this)
        else CallController.call(this, mode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val phone = intent.getStringExtra(EXTRA_PHONE)
        // Fetched once per creation of the activity; its view flow drives every recomposition of
        // the screen below.
        val session = CallController.session(this)
        setContent {
            MaterialTheme {
                val v by session.view.collectAsState()
                val speakerOn by CallController.speaker.collectAsState()
                // The remote and local values are cast with as? when passed on, so a value that is
                // not a VideoTrack is drawn as no picture.
                val remote by CallVideo.remote.collectAsState()
                val local by CallVideo.local.collectAsState()
                val front by CallVideo.front.collectAsState()
                CallScreen(
                    v = v,
                    speakerOn = speakerOn,
                    canDial = !phone.isNullOrBlank(),
                    onAnswer = { withMic(v.mode, answer = true) },
                    onHangup = { CallController.hangup(this) },
                    onSpeaker = { CallController.setSpeaker(this, !speakerOn) },
                    onDial = { dial(phone.orEmpty()) },
                    onClose = {
                        CallController.dismiss(this)
                        finish()
                    },
                    videoContent = if (v.mode == CallMode.Video) {
                        { CallPictures(remote as? VideoTrack, local as? VideoTrack, armed = front) }
                    } else {
                        // Voice calls pass null, so CallScreen never reserves a video box and
                        // never shows the flip button.
                        null
                    },
                    onFlip = CallVideo.flip,
                )
            }
        }
        // A recreated activity keeps the call it already started.
        if (savedInstanceState == null) {
            // Any other action starts nothing, so the screen only reflects the session's current
            // view.
            when (intent.action) {
                ACTION_CALL -> withMic(CallMode.Voice, answer = false)
                ACTION_VIDEO -> withMic(CallMode.Video, answer = false)
            }
        }
    }

    /** Calls or answers once the needed permissions are held, asking for them first if not. */
    private fun withMic(mode: CallMode, answer: Boolean) {
        // A voice call needs at most RECORD_AUDIO, and a video call adds CAMERA; permissions
        // already granted are then dropped. For example, a video call with the microphone held but
        // not the camera asks only for CAMERA.
        val needed = listOfNotNull(Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA.takeIf { mode == CallMode.Video })
            .filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (needed.isEmpty()) {
            if (answer) CallController.accept(this) else CallController.call(this, mode)
            return
        }
        // Kept in fields because the result callback receives only the grant map, not the mode or
        // whether the call was being answered.
        asked = mode
        answering = answer
        permissions.launch(needed.toTypedArray())
    }

    /** Dials Central's phone; the call screen closes only once the dialer has started. */
    private fun dial(number: String) {
        try {
            startActivity(CentralPhoneRules.dialIntent(number))
        } catch (e: ActivityNotFoundException) {
            // Without a dialer the guard is told so instead of nothing happening.
            Toast.makeText(this, "Este tel\u00e9fono no abre el marcador. Llama a la central desde otro tel\u00e9fono.", Toast.LENGTH_LONG).show()
            return
        }
        // Reached only after startActivity succeeded; on failure the toast path returns, so the
        // ended call screen stays open with its Cerrar button.
        CallController.dismiss(this)
        finish()
    }

    companion object {
        /**
         * onCreate compares the action against these strings, and intent() is the place that sets
         * them.
         */
        const val ACTION_CALL = "cl.guardapp.guardia.call.CALL"
        const val ACTION_VIDEO = "cl.guardapp.guardia.call.VIDEO"
        const val EXTRA_PHONE = "phone"

        /** The intent that opens the call screen with [action]; [phone] is Central's number, if known. */
        fun intent(context: Context, action: String, phone: String?): Intent =
            Intent(context, CallActivity::class.java).setAction(action).putExtra(EXTRA_PHONE, phone)
    }
}

/** The call screen's content. [videoContent] is shown only while connecting or connected;
 *  [onFlip] adds a camera flip button next to the speaker toggle while video is shown. */
@Composable
fun CallScreen(
    v: CallView,
    speakerOn: Boolean,
    canDial: Boolean,
    onAnswer: () -> Unit,
    onHangup: () -> Unit,
    onSpeaker: () -> Unit,
    onDial: () -> Unit,
    onClose: () -> Unit,
    videoContent: (@Composable () -> Unit)?,
    onFlip: (() -> Unit)?,
) {
    // The call is live in both of these phases; video additionally needs a non-null videoContent.
    val active = v.phase == CallPhase.Connecting || v.phase == CallPhase.Connected
    val video = when (v.phase) {
        CallPhase.Connecting, CallPhase.Connected -> videoContent
        else -> null
    }
    val connectedAt = v.connectedAtMs
    // Remembered across recompositions and starting at the time of composition, so the first frame
    // of a connected call shows 0:00 until the loop writes it.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    if (v.phase == CallPhase.Connected) {
        // Ticks the call timer once a second.
        LaunchedEffect(connectedAt) {
            while (true) {
                now = System.currentTimeMillis()
                kotlinx.coroutines.delay(1_000)
            }
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(GuardSpace.lg),
        verticalArrangement = Arrangement.spacedBy(GuardSpace.lg),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Without video, this spacer and the one after the status take equal weight, centring the
        // name and status vertically; with video, the black box takes that weight instead.
        if (video == null) Spacer(Modifier.weight(1f))
        Text(
            text = v.name.ifBlank { "Central" },
            style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier.semantics { heading() },
        )
        val status = when (v.phase) {
            CallPhase.Calling -> "Llamando…"
            CallPhase.Ringing -> "Te llama"
            CallPhase.Connected -> {
                // Elapsed time since the call connected, as m:ss.
                val seconds = ((now - (connectedAt ?: now)) / 1000).coerceAtLeast(0L)
                "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
            }
            CallPhase.Ended -> when (v.ended) {
                // An unanswered call reads differently by direction: the caller sees "Sin
                // respuesta", while an incoming call is shown as missed.
                CallEnd.Unanswered -> if (v.outgoing) "Sin respuesta" else "Llamada perdida"
                CallEnd.Missed -> "Llamada perdida"
                CallEnd.Declined -> "Rechazada"
                CallEnd.HungUp -> "Colgó"
                CallEnd.Lost -> "Sin señal"
                CallEnd.Failed -> "Sin conexión"
                CallEnd.Busy -> "Ocupado"
                CallEnd.NoMic -> "Sin micrófono"
                else -> "Llamada terminada"
            }
            else -> "Conectando…"
        }
        // The polite live region lets screen readers announce each status change, including the
        // timer ticks, without interrupting.
        Text(
            text = status,
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.testTag("call-status").semantics { liveRegion = LiveRegionMode.Polite },
        )
        if (video != null) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(Color.Black)
                    .testTag("call-video"),
                contentAlignment = Alignment.TopStart,
            ) { video() }
        } else {
            Spacer(Modifier.weight(1f))
        }
        when (v.phase) {
            CallPhase.Ringing -> Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(GuardSpace.lg),
                verticalAlignment = Alignment.Top,
            ) {
                // Declining uses the same onHangup callback as hanging up a live call.
                BigAction("Rechazar", R.drawable.ic_call_end, onHangup,
                    Modifier.weight(1f).testTag("call-decline"), BigActionStyle.Danger)
                BigAction("Contestar", R.drawable.ic_call, onAnswer,
                    Modifier.weight(1f).testTag("call-answer"), BigActionStyle.Primary)
            }
            CallPhase.Ended -> {
                // Offered only when Central's phone is known and our own call ended unanswered,
                // failed, lost or busy; declined, hung-up, no-mic and missed endings show only
                // Cerrar.
                if (canDial && v.phase == CallPhase.Ended && v.outgoing && v.ended in setOf(
                        CallEnd.Unanswered, CallEnd.Failed, CallEnd.Lost, CallEnd.Busy)) {
                    BigAction("Llamar teléfono", R.drawable.ic_call, onDial,
                        Modifier.fillMaxWidth().testTag("call-dial"), BigActionStyle.Primary)
                }
                BigAction("Cerrar", R.drawable.ic_close, onClose,
                    Modifier.fillMaxWidth().testTag("call-close"))
            }
            else -> {
                // While connecting or connected: flip camera (with video) and speaker in one row.
                if (active) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(GuardSpace.lg),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The flip button appears only while video is shown and CallVideo supplies
                        // a flip action; otherwise the speaker button takes the whole row.
                        if (video != null && onFlip != null) {
                            BigAction("Girar cámara", R.drawable.ic_switch_camera, onFlip,
                                Modifier.weight(1f).testTag("call-flip"))
                        }
                        // The style reflects the speaker state, Primary when on, since the label
                        // stays the same.
                        BigAction("Altavoz", R.drawable.ic_volume_up, onSpeaker,
                            Modifier.weight(1f).testTag("call-speaker"),
                            if (speakerOn) BigActionStyle.Primary else BigActionStyle.Normal)
                    }
                }
                // Shown for every phase other than Ringing and Ended, so Calling and other
                // non-live phases show only this button.
                BigAction("Colgar", R.drawable.ic_call_end, onHangup,
                    Modifier.fillMaxWidth().testTag("call-hangup"), BigActionStyle.Danger)
            }
        }
    }
}

/** Renders [track] in a SurfaceViewRenderer, attaching the renderer as a sink while both exist. */
@Composable
fun TrackView(
    track: VideoTrack,
    mirror: Boolean,
    overlay: Boolean,
    modifier: Modifier,
) {
    // Held in state so that storing the renderer from the factory triggers recomposition, which
    // then reaches the sink effect below.
    val renderer = remember { mutableStateOf<SurfaceViewRenderer?>(null) }
    AndroidView(
        factory = { ctx ->
            SurfaceViewRenderer(ctx).apply {
                // Initialised with CallVideo's shared EGL context before any track is attached,
                // since the effect runs only after the renderer is stored.
                init(CallVideo.egl.eglBaseContext, null)
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
                setEnableHardwareScaler(true)
                // The local view passes true, so its SurfaceView is layered above the remote one
                // it overlaps.
                setZOrderMediaOverlay(overlay)
            }.also { renderer.value = it }
        },
        modifier = modifier,
        onRelease = { it.release() },
        update = { it.setMirror(mirror) },
    )
    // Nothing is attached until the factory has stored a renderer.
    val sink = renderer.value ?: return
    // Keyed on both track and renderer, so when either changes, the old sink is removed before the
    // new pairing is added, and leaving composition detaches it.
    DisposableEffect(track, sink) {
        track.addSink(sink)
        onDispose { track.removeSink(sink) }
    }
}

/** Remote video filling the box, with the local video as a small overlay in the top-end corner. */
@Composable
fun CallPictures(remote: VideoTrack?, local: VideoTrack?, armed: Boolean) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The remote view is placed first, so the local one drawn after it sits on top.
        remote?.let {
            TrackView(it, mirror = false, overlay = false,
                Modifier.fillMaxSize().testTag("call-video-remote"))
        }
        local?.let {
            // Mirroring follows armed, which the activity fills from CallVideo.front, and
            // TrackView's update block reapplies it on each recomposition.
            TrackView(it, mirror = armed, overlay = true,
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(GuardSpace.sm)
                    .size(width = GuardSize.touch * 1.5f, height = GuardSize.touch * 2)
                    .testTag("call-video-local"))
        }
    }
}
