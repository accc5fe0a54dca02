package com.ralbedor.guard.n1.calls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

/**
 * The one call of this process: its view, the server calls that start, answer and signal it, and
 * the WebRTC link that carries it. Signals that arrive before the link is open wait in [early].
 * [awaitStream] waits for the signalling stream and gives null when it did not open in time.
 */
class CallSession internal constructor(
    internal val server: GuardCallServer,
    private val links: WebRtcLinks,
    private val scope: CoroutineScope,
    private val awaitStream: suspend () -> Any?,
) {
    private val state = MutableStateFlow(CallView())
    val view: StateFlow<CallView> = state

    /** Signals for the current call that came before its link was open. */
    val early = mutableListOf<CallFrame.Signal>()

    private var link: WebRtcLinks.Link? = null

    fun set(v: CallView) {
        state.value = v
    }

    /** Closes the link and drops the video tracks; the view is left as it is. */
    fun reset() {
        link?.let { l ->
            runCatching { l.peer.close() }
            runCatching { l.camera?.stopCapture() }
            runCatching { l.mic.dispose() }
            runCatching { l.source.dispose() }
        }
        link = null
        CallVideo.localTrack.value = null
        CallVideo.remoteTrack.value = null
    }

    /** Ends the current call here (the server is not told) and shows why. */
    fun finish(end: CallEnd) {
        reset()
        early.clear()
        val v = state.value
        if (v.phase != CallPhase.Idle) set(v.copy(phase = CallPhase.Ended, ended = end))
    }

    /** Starts a call to Central; nothing happens while another call is on. */
    suspend fun call(mode: CallMode) {
        if (state.value.busy) return
        early.clear()
        set(CallView(phase = CallPhase.Calling, mode = mode, outgoing = true, name = "Central"))
        // Central's answer comes over the stream, so it has to be open first.
        if (awaitStream() == null) return finish(CallEnd.Failed)
        when (val r = server.start(mode)) {
            StartResult.Busy -> finish(CallEnd.Busy)
            StartResult.Failed -> finish(CallEnd.Failed)
            is StartResult.Started -> {
                // Hung up while the start was on its way.
                if (state.value.phase != CallPhase.Calling) {
                    server.end(r.callId, failed = false)
                    return
                }
                set(state.value.copy(callId = r.callId))
                val l = open(r.callId, mode) ?: return
                val offer = runCatching { l.offer() }.getOrNull()
                if (offer == null || !server.signal("offer", r.callId, offer)) fail(r.callId)
            }
        }
    }

    /** Answers the ringing call: the server is told, then Central's offer is answered. */
    suspend fun accept() {
        val v = state.value
        val callId = v.callId ?: return
        if (v.phase != CallPhase.Ringing) return
        set(v.copy(phase = CallPhase.Connecting))
        if (awaitStream() == null || !server.answer(callId)) return fail(callId)
        open(callId, v.mode) ?: return
        // The offer and candidates that came while ringing.
        val waiting = early.toList()
        early.clear()
        waiting.forEach { onSignalFrame(it) }
    }

    /** Ends the call on the server and here. */
    suspend fun hangup(end: CallEnd) {
        val v = state.value
        if (!v.busy) return
        finish(end)
        v.callId?.let { server.end(it, failed = false) }
    }

    /** A frame from the events stream. */
    suspend fun onSignal(payload: CallFrame) = onFrame(payload)

    suspend fun onFrame(frame: CallFrame) {
        when (frame) {
            is CallFrame.State -> onState(frame)
            // Our own signals come back too; only Central's are for us.
            is CallFrame.Signal -> if (!frame.fromGuard && frame.callId == state.value.callId) {
                if (link == null) early.add(frame) else onSignalFrame(frame)
            }
        }
    }

    private fun onState(frame: CallFrame.State) {
        val v = state.value
        when (frame.state) {
            "ringing" -> if (!frame.fromGuard && !v.busy) {
                early.clear()
                set(CallView(phase = CallPhase.Ringing, mode = frame.mode, callId = frame.callId,
                    outgoing = false, name = frame.fromName.ifBlank { "Central" }))
            }
            // Central took our call.
            "active" -> if (frame.callId == v.callId && v.phase == CallPhase.Calling) {
                set(v.copy(phase = CallPhase.Connecting))
            }
            "ended" -> if (frame.callId == v.callId && v.busy) {
                finish(CallEnd.from(frame.endReason, v.outgoing))
            }
        }
    }

    private suspend fun onSignalFrame(frame: CallFrame.Signal) {
        val l = link ?: return
        val ok = runCatching {
            when (frame.signal) {
                "offer" -> {
                    l.setRemote(frame.data)
                    server.signal("answer", frame.callId, l.answer())
                }
                "answer" -> {
                    l.setRemote(frame.data)
                    true
                }
                else -> {
                    l.addIce(frame.data)
                    true
                }
            }
        }.getOrDefault(false)
        if (!ok) fail(frame.callId)
    }

    /** Opens the link for [callId]; a link that can't open fails the call. */
    private suspend fun open(callId: String, mode: CallMode): WebRtcLinks.Link? {
        val line = if (mode == CallMode.Video) VideoLine.Bidirectional else VideoLine.None
        val opened = runCatching {
            links.open(callId, line, server.iceServers(), onIce = { candidate -> sendIce(callId, candidate) },
                onState = { s -> scope.launch { onLink(callId, s) } })
        }.getOrNull()
        if (opened == null) {
            fail(callId)
            return null
        }
        // The call ended while the link was opening.
        if (state.value.callId != callId || !state.value.busy) {
            link = opened
            reset()
            return null
        }
        link = opened
        return opened
    }

    private fun sendIce(callId: String, candidate: JsonElement) {
        scope.launch { server.signal("ice", callId, candidate) }
    }

    private suspend fun onLink(callId: String, s: LinkState) {
        val v = state.value
        if (v.callId != callId || !v.busy) return
        when (s) {
            LinkState.Connected -> if (v.phase != CallPhase.Connected) {
                set(v.copy(phase = CallPhase.Connected, connectedAtMs = System.currentTimeMillis()))
            }
            LinkState.Failed -> {
                finish(if (v.phase == CallPhase.Connected) CallEnd.Lost else CallEnd.Failed)
                server.end(callId, failed = true)
            }
            else -> Unit
        }
    }

    /** The call can't go on: it ends here and on the server as failed. */
    private suspend fun fail(callId: String) {
        if (state.value.callId != callId || !state.value.busy) return
        finish(CallEnd.Failed)
        server.end(callId, failed = true)
    }
}
