/*
 * Opens WebRTC peer connections for calls and adapts the library's callback-based SDP steps into
 * suspend functions that exchange descriptions and ICE candidates as JSON objects. The shared
 * factory is created on first use, and `open` builds one peer per call with a microphone track
 * and, for bidirectional video, a started camera. The returned `Link` drives negotiation: `offer`
 * or `answer` creates the SDP and sets it locally, `setRemote` applies the other side's
 * description, and `addIce` feeds in remote candidates. Local candidates, connection states and
 * video tracks flow out through the `open` callbacks and the `CallVideo` holders.
 */
package com.ralbedor.guard.n1.calls

import android.content.Context
import com.ralbedor.guard.n1.api.IceServerDto
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoTrack

/**
 * Owns the platform [PeerConnectionFactory] and opens a [PeerConnection] per call.
 * Android's WebRTC is callback-based, so [Link] suspends until each SDP step completes.
 */
class WebRtcLinks(context: Context) {
    /**
     * Kept for factory initialization, the camera enumerator and capturer setup.
     */
    private val app = context.applicationContext

    /**
     * The lazy block guarantees `initialize` runs once and before the builder, which needs it;
     * both happen on the first `open` call.
     */
    val factory: PeerConnectionFactory by lazy {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(app)
                .createInitializationOptions(),
        )
        PeerConnectionFactory.builder().createPeerConnectionFactory()
    }

    /** Reports the outcome of setting a description: `null` on success, else the error text. */
    private class SetObserver(private val done: (String?) -> Unit) : SdpObserver {
        /**
         * Creation callbacks are ignored because this observer is only passed to the
         * set-description calls.
         */
        override fun onCreateSuccess(d: SessionDescription) {}
        override fun onCreateFailure(error: String?) {}
        override fun onSetSuccess() = done(null)
        /**
         * A null error is turned into an empty string, because `done(null)` already means success.
         */
        override fun onSetFailure(error: String?) = done(error ?: "")
    }

    /** Per-call peer and local media. */
    class Link(
        val peer: PeerConnection,
        val mic: AudioTrack,
        val source: AudioSource,
        val camera: CameraVideoCapturer?,
        line: VideoLine,
    ) : MediaLink {
        /** Set when the link was opened with [VideoLine.ReceiveOnly]. */
        var receiveOnlyPending: Boolean = line == VideoLine.ReceiveOnly

        /**
         * Reads the `{candidate, sdpMid, sdpMLineIndex}` shape that `open` emits. A missing or
         * blank `candidate` drops the call silently, a non-string `sdpMid` becomes "", and a
         * non-integer index becomes 0; for example `{"candidate":"x","sdpMLineIndex":"a"}` adds a
         * candidate with mid "" and index 0.
         */
        fun addIce(candidate: JsonElement) {
            val o = candidate.jsonObject
            val sdp = o["candidate"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() } ?: return
            peer.addIceCandidate(
                IceCandidate(
                    (o["sdpMid"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: "",
                    (o["sdpMLineIndex"] as? JsonPrimitive)?.let { runCatching { it.int }.getOrNull() } ?: 0,
                    sdp,
                ),
            )
        }

        /** Creates an offer and sets it as the local description. */
        suspend fun offer(): JsonObject = describe { obs -> peer.createOffer(obs, MediaConstraints()) }

        /** Creates an answer and sets it as the local description. */
        suspend fun answer(): JsonObject = describe { obs -> peer.createAnswer(obs, MediaConstraints()) }

        /** Creates an SDP via `create` (offer/answer), sets it as the local
         *  description, and returns it as `{type, sdp}`. */
        suspend fun describe(create: (SdpObserver) -> Unit): JsonObject {
            // The first suspension waits only for creation; a creation failure resumes with an
            // IllegalStateException carrying the library's error text.
            val made = suspendCancellableCoroutine { cont ->
                create(object : SdpObserver {
                    override fun onCreateSuccess(d: SessionDescription) = cont.resume(d)
                    override fun onCreateFailure(error: String?) =
                        cont.resumeWithException(IllegalStateException(error))
                    override fun onSetSuccess() {}
                    override fun onSetFailure(error: String?) {}
                })
            }
            // The created description must be set locally before it is returned, so the caller
            // sends an SDP only after the peer has accepted it and candidate gathering can start.
            suspendCancellableCoroutine { cont ->
                peer.setLocalDescription(
                    SetObserver { error ->
                        if (error == null) cont.resume(Unit)
                        else cont.resumeWithException(IllegalStateException(error))
                    },
                    made,
                )
            }
            // `canonicalForm` gives the lower-case type such as "offer" or "answer", the same form
            // `setRemote` parses back.
            return JsonObject(
                mapOf(
                    "type" to JsonPrimitive(made.type.canonicalForm()),
                    "sdp" to JsonPrimitive(made.description),
                ),
            )
        }

        /**
         * Expects the same `{type, sdp}` object that `describe` produces on the other side;
         * `getValue` throws NoSuchElementException if either key is missing.
         */
        suspend fun setRemote(remote: JsonElement) {
            val o = remote.jsonObject
            val type = SessionDescription.Type.fromCanonicalForm(o.getValue("type").jsonPrimitive.content)
            val desc = SessionDescription(type, o.getValue("sdp").jsonPrimitive.content)
            // Suspends until the remote description is applied, so candidates or an answer can
            // follow in order.
            suspendCancellableCoroutine { cont ->
                peer.setRemoteDescription(
                    SetObserver { error ->
                        if (error == null) cont.resume(Unit)
                        else cont.resumeWithException(IllegalStateException(error))
                    },
                    desc,
                )
            }
        }
    }

    /**
     * Opens a peer for [callId] through [iceServers]. [onIce] receives each local ICE candidate;
     * [onState] receives the connection state. With [VideoLine.Bidirectional] local camera capture
     * is started as well.
     */
    suspend fun open(
        callId: String,
        line: VideoLine,
        iceServers: List<IceServerDto>,
        onIce: (JsonObject) -> Unit,
        onState: (LinkState) -> Unit,
    ): Link {
        // A missing username or credential becomes an empty string, so servers without
        // credentials, such as STUN, still build.
        val config = PeerConnection.RTCConfiguration(iceServers.map {
            PeerConnection.IceServer.builder(it.urls).setUsername(it.username.orEmpty()).setPassword(it.credential.orEmpty()).createIceServer()
        })

        val observer = object : PeerConnection.Observer {
            // Emits the exact shape `addIce` reads, so candidates pass from one peer to the other
            // unchanged.
            override fun onIceCandidate(candidate: IceCandidate) = onIce(
                JsonObject(
                    mapOf(
                        "candidate" to JsonPrimitive(candidate.sdp),
                        "sdpMid" to JsonPrimitive(candidate.sdpMid),
                        "sdpMLineIndex" to JsonPrimitive(candidate.sdpMLineIndex),
                    ),
                ),
            )

            // Only connected, disconnected and failed are kept distinct; every other state, such
            // as new, connecting or closed, collapses to `LinkState.Other`.
            override fun onConnectionChange(state: PeerConnection.PeerConnectionState) =
                onState(
                    when (state) {
                        PeerConnection.PeerConnectionState.CONNECTED -> LinkState.Connected
                        PeerConnection.PeerConnectionState.DISCONNECTED -> LinkState.Disconnected
                        PeerConnection.PeerConnectionState.FAILED -> LinkState.Failed
                        else -> LinkState.Other
                    },
                )

            // Remote video tracks are published for rendering.
            override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {
                (receiver.track() as? VideoTrack)?.let { CallVideo.remoteTrack.value = it }
            }

            // The remaining callbacks are deliberate no-ops.
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {}
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
            override fun onSignalingChange(state: PeerConnection.SignalingState) {}
            override fun onAddStream(stream: MediaStream) {}
            override fun onRemoveStream(stream: MediaStream) {}
            override fun onDataChannel(channel: DataChannel) {}
            override fun onRenegotiationNeeded() {}
        }

        // A null peer is turned into an IllegalStateException, which aborts `open` before any
        // media is created.
        val peer = factory.createPeerConnection(config, observer)
            ?: error("createPeerConnection returned null")

        // Audio is always attached; ids carry the call id so tracks of different calls differ, for
        // example "mic-42".
        val source = factory.createAudioSource(MediaConstraints())
        val mic = factory.createAudioTrack("mic-$callId", source)
        // Audio and video share the stream id "local", so the remote side sees them in one stream.
        peer.addTrack(mic, listOf("local"))
        // Only `VideoLine.Bidirectional` captures video; every other line returns a link whose
        // camera is null.
        val camera = if (line == VideoLine.Bidirectional) openCamera(callId, peer) else null
        return Link(peer, mic, source, camera, line)
    }

    /** Starts camera capture into a video track on [peer]; [CallVideo.frontCamera] follows camera switches. */
    private fun openCamera(callId: String, peer: PeerConnection): CameraVideoCapturer? {
        val enumerator = Camera2Enumerator(app)
        // Any missing piece (no camera device, no capturer, no helper) returns null, which leaves
        // the call audio-only rather than failing it.
        val name = enumerator.deviceNames.firstOrNull() ?: return null
        val capturer = enumerator.createCapturer(name, null) ?: return null
        val helper = SurfaceTextureHelper.create("call-capture", null) ?: return null
        val video = factory.createVideoSource(capturer.isScreencast)
        capturer.initialize(helper, app, video.capturerObserver)
        // Captures at 360×640 and 30 frames per second.
        capturer.startCapture(360, 640, 30)
        val track = factory.createVideoTrack("video-$callId", video)
        peer.addTrack(track, listOf("local"))
        // Published so the call screen can render the local preview.
        CallVideo.localTrack.value = track
        val switched = object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                CallVideo.frontCamera.value = isFrontCamera
            }

            // Switch errors are ignored, so `frontCamera` keeps its last value.
            override fun onCameraSwitchError(errorDescription: String?) {}
        }
        // The first listed device may be a rear camera; one switch at start makes capture begin on
        // the other camera, and the handler then records whether it is front-facing.
        if (!enumerator.isFrontFacing(name)) capturer.switchCamera(switched)
        // The call screen's flip button switches cameras the same way.
        CallVideo.flip = { capturer.switchCamera(switched) }
        // The capturer is returned so the link can later stop it.
        return capturer
    }
}
