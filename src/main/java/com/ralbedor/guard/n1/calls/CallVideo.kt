package com.ralbedor.guard.n1.calls

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.webrtc.EglBase

// Shared video call state: track handles, camera facing and the EGL context.
object CallVideo {
    /**
     * These are the writable flows; readers should use the read-only views below.
     */
    val localTrack = MutableStateFlow<Any?>(null)
    val remoteTrack = MutableStateFlow<Any?>(null)
    /**
     * Starts on the front camera.
     */
    val frontCamera = MutableStateFlow(true)

    // Video track handles, or null when there is none.
    val local: StateFlow<Any?> = localTrack
    val remote: StateFlow<Any?> = remoteTrack
    val front: StateFlow<Boolean> = frontCamera

    /**
     * Created on first access. The default lazy is synchronized, so all threads share one EglBase.
     */
    val egl: EglBase by lazy { EglBase.create() }

    // Camera flip callback, if one is set.
    @Volatile var flip: (() -> Unit)? = null
}
