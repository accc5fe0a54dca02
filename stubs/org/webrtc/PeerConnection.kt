// Stand-in for WebRTC's peer connection (org.webrtc from io.github.webrtc-sdk:android, whose work is
// done in native code that can't run on the JVM): only the members the app calls. It moves no media;
// it runs the signalling as WebRTC does, so the call code can trade descriptions and candidates
// through the server:
// - createOffer/createAnswer make an SDP with one audio and, when the peer has a video track or the
//   offer asks for video, one video section (an answer follows the offer's sections);
// - setLocal/RemoteDescription follow the signalling states (stable, have-local-offer,
//   have-remote-offer) and fail a description of the wrong type for the state;
// - once the local description is set, the peer reports one host candidate on 127.0.0.1;
// - with both descriptions set and a remote candidate added, the connection goes CONNECTING and
//   CONNECTED, and the remote description's video section shows as a remote video track.
// Observer calls come on one signalling thread, as WebRTC's do.
package org.webrtc

import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

class MediaConstraints

class IceCandidate(
    @JvmField val sdpMid: String,
    @JvmField val sdpMLineIndex: Int,
    @JvmField val sdp: String,
)

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type {
        OFFER, PRANSWER, ANSWER, ROLLBACK;

        fun canonicalForm(): String = name.lowercase()

        companion object {
            @JvmStatic
            fun fromCanonicalForm(canonical: String): Type = valueOf(canonical.uppercase())
        }
    }
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)

    fun onSetSuccess()

    fun onCreateFailure(error: String?)

    fun onSetFailure(error: String?)
}

class MediaStream

class DataChannel

class RtpSender internal constructor(val track: MediaStreamTrack)

class RtpReceiver internal constructor(private val track: MediaStreamTrack) {
    fun track(): MediaStreamTrack = track
}

class PeerConnection internal constructor(private val observer: Observer) {
    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""

            fun setUsername(value: String) = apply { username = value }

            fun setPassword(value: String) = apply { password = value }

            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic
            fun builder(urls: List<String>) = Builder(urls)
        }
    }

    /**
     * The ICE servers are dropped, so no server-reflexive or relay candidates come of them. WebRTC
     * contacts the listed STUN and TURN servers while gathering.
     */
    class RTCConfiguration(iceServers: List<IceServer>)

    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    interface Observer {
        fun onSignalingChange(state: SignalingState)

        fun onIceConnectionChange(state: IceConnectionState)

        fun onIceConnectionReceivingChange(receiving: Boolean)

        fun onIceGatheringChange(state: IceGatheringState)

        fun onIceCandidate(candidate: IceCandidate)

        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)

        fun onAddStream(stream: MediaStream)

        fun onRemoveStream(stream: MediaStream)

        fun onDataChannel(channel: DataChannel)

        fun onRenegotiationNeeded()

        fun onConnectionChange(state: PeerConnectionState) {}

        fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {}
    }

    private val signaling: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "signaling") }
    private val senders = mutableListOf<RtpSender>()
    private var state = SignalingState.STABLE
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private var remoteCandidates = 0
    private var connection = PeerConnectionState.NEW
    private val sessionId = SESSIONS.incrementAndGet()

    /**
     * No onRenegotiationNeeded follows, unlike WebRTC, which fires it when a track is added in the
     * stable state. Nothing here prompts the call code to make a new offer.
     */
    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender = synchronized(this) {
        RtpSender(track).also { senders += it }
    }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = signaling.execute {
        val video = synchronized(this) { senders.any { it.track is VideoTrack } }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp(video, "sendrecv")))
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = signaling.execute {
        val offer = synchronized(this) { remote?.takeIf { state == SignalingState.HAVE_REMOTE_OFFER } }
        if (offer == null) {
            observer.onCreateFailure("CreateAnswer called without a remote offer")
        } else {
            val video = hasVideo(offer)
            val sending = synchronized(this) { senders.any { it.track is VideoTrack } }
            observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp(video, if (sending) "sendrecv" else "recvonly")))
        }
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) = signaling.execute {
        val next = synchronized(this) {
            when {
                sdp.type == SessionDescription.Type.OFFER && state == SignalingState.STABLE -> SignalingState.HAVE_LOCAL_OFFER
                sdp.type == SessionDescription.Type.ANSWER && state == SignalingState.HAVE_REMOTE_OFFER -> SignalingState.STABLE
                else -> null
            }?.also {
                state = it
                local = sdp
            }
        }
        if (next == null) {
            observer.onSetFailure("Failed to set local ${sdp.type.canonicalForm()} sdp: Called in wrong state: $state")
            return@execute
        }
        this.observer.onSignalingChange(next)
        observer.onSetSuccess()
        this.observer.onIceGatheringChange(IceGatheringState.GATHERING)
        this.observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 ${40000 + sessionId % 20000} typ host"))
        this.observer.onIceGatheringChange(IceGatheringState.COMPLETE)
        connectIfReady()
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = signaling.execute {
        val next = synchronized(this) {
            when {
                !sdp.description.startsWith("v=0") -> null
                sdp.type == SessionDescription.Type.OFFER && state == SignalingState.STABLE -> SignalingState.HAVE_REMOTE_OFFER
                sdp.type == SessionDescription.Type.ANSWER && state == SignalingState.HAVE_LOCAL_OFFER -> SignalingState.STABLE
                else -> null
            }?.also {
                state = it
                remote = sdp
            }
        }
        if (next == null) {
            observer.onSetFailure("Failed to set remote ${sdp.type.canonicalForm()} sdp")
            return@execute
        }
        this.observer.onSignalingChange(next)
        observer.onSetSuccess()
        // Any m=video line counts, whatever its direction, and a remote audio track is never
        // reported. WebRTC reports a track for each remote section that sends, audio included, and
        // none for a recvonly one.
        if (hasVideo(sdp)) {
            this.observer.onAddTrack(RtpReceiver(VideoTrack("remote-video-$sessionId")), arrayOf(MediaStream()))
        }
        connectIfReady()
    }

    /**
     * Candidates are only counted, never checked, and true comes back even before a remote
     * description is set. WebRTC refuses a candidate that arrives before the remote description
     * and returns false.
     */
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        signaling.execute {
            synchronized(this) { remoteCandidates++ }
            connectIfReady()
        }
        return true
    }

    /** Ends the connection: the signalling state and the connection go to CLOSED. */
    fun close() {
        signaling.execute {
            synchronized(this) {
                state = SignalingState.CLOSED
                connection = PeerConnectionState.CLOSED
            }
            observer.onSignalingChange(SignalingState.CLOSED)
            observer.onConnectionChange(PeerConnectionState.CLOSED)
        }
        // After this shutdown, any later call that queues work on the signalling thread throws
        // RejectedExecutionException. That covers an offer, an answer, a description, a candidate
        // or a second close. WebRTC instead reports such calls as failed, to the observer or by
        // returning false, and ignores a second close.
        signaling.shutdown()
    }

    private fun connectIfReady() {
        val ready = synchronized(this) {
            (local != null && remote != null && remoteCandidates > 0 && connection == PeerConnectionState.NEW)
                .also { if (it) connection = PeerConnectionState.CONNECTED }
        }
        if (!ready) return
        observer.onIceConnectionChange(IceConnectionState.CHECKING)
        observer.onConnectionChange(PeerConnectionState.CONNECTING)
        observer.onIceConnectionChange(IceConnectionState.CONNECTED)
        observer.onConnectionChange(PeerConnectionState.CONNECTED)
    }

    private fun hasVideo(sdp: SessionDescription) = sdp.description.lineSequence().any { it.startsWith("m=video") }

    private fun sdp(video: Boolean, videoDirection: String) = buildString {
        append("v=0\r\n")
        append("o=- $sessionId 2 IN IP4 127.0.0.1\r\n")
        append("s=-\r\nt=0 0\r\n")
        append(if (video) "a=group:BUNDLE 0 1\r\n" else "a=group:BUNDLE 0\r\n")
        append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=sendrecv\r\na=rtpmap:111 opus/48000/2\r\n")
        if (video) append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:1\r\na=$videoDirection\r\na=rtpmap:96 VP8/90000\r\n")
    }

    private companion object {
        val SESSIONS = AtomicLong(System.nanoTime() and 0xffffff)
    }
}

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor(private val context: Context) {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic
            fun builder(context: Context) = Builder(context)
        }
    }

    class Builder internal constructor() {
        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory." }
            return PeerConnectionFactory()
        }
    }

    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)

    fun createVideoSource(isScreencast: Boolean) = VideoSource()

    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id)

    companion object {
        @Volatile
        private var initialized = false

        @JvmStatic
        fun initialize(options: InitializationOptions) {
            initialized = true
        }

        @JvmStatic
        fun builder() = Builder()
    }
}
