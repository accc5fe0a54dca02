// Stand-in for WebRTC's media classes (org.webrtc from io.github.webrtc-sdk:android, whose capture,
// coding and rendering are native code that can't run on the JVM): only the members the app calls.
// Tracks, sources and renderers carry no frames: a track's sinks get none, the camera enumerator
// lists the platform's cameras (CameraManager) and its capturer switches between them, the renderer
// is a plain SurfaceView that keeps its settings.
package org.webrtc

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.view.SurfaceView

interface VideoSink

interface CapturerObserver

abstract class MediaStreamTrack internal constructor(private val id: String) {
    fun id(): String = id

    fun dispose() {}
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id)

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id) {
    fun addSink(sink: VideoSink) {}

    fun removeSink(sink: VideoSink) {}
}

class AudioSource internal constructor() {
    fun dispose() {}
}

class VideoSource internal constructor() {
    val capturerObserver: CapturerObserver = object : CapturerObserver {}

    fun dispose() {}
}

interface EglBase {
    interface Context

    val eglBaseContext: Context

    companion object {
        @JvmStatic
        fun create(): EglBase = object : EglBase {
            override val eglBaseContext: Context = object : Context {}
        }
    }
}

class SurfaceTextureHelper private constructor(val threadName: String) {
    companion object {
        @JvmStatic
        fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper? = SurfaceTextureHelper(threadName)
    }
}

class CameraVideoCapturer internal constructor(private val enumerator: Camera2Enumerator, private var device: String) {
    interface CameraEventsHandler

    interface CameraSwitchHandler {
        fun onCameraSwitchDone(isFrontCamera: Boolean)

        fun onCameraSwitchError(errorDescription: String?)
    }

    val isScreencast: Boolean get() = false

    fun initialize(helper: SurfaceTextureHelper, context: Context, observer: CapturerObserver) {}

    fun startCapture(width: Int, height: Int, framerate: Int) {}

    fun stopCapture() {}

    /** Moves to the next camera in the enumerator's list, as WebRTC's Camera2Capturer does. */
    fun switchCamera(handler: CameraSwitchHandler?) {
        val names = enumerator.deviceNames
        if (names.size < 2) {
            handler?.onCameraSwitchError("No camera to switch to.")
            return
        }
        device = names[(names.indexOf(device) + 1) % names.size]
        handler?.onCameraSwitchDone(enumerator.isFrontFacing(device))
    }
}

class Camera2Enumerator(context: Context) {
    private val cameras = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    val deviceNames: Array<String> get() = cameras.cameraIdList

    fun isFrontFacing(deviceName: String): Boolean =
        cameras.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT

    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer? =
        if (deviceName in deviceNames) CameraVideoCapturer(this, deviceName) else null
}

object RendererCommon {
    interface RendererEvents

    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}

class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
    private var scaling = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED
    private var mirrored = false
    private var initialized = false

    fun init(sharedContext: EglBase.Context?, events: RendererCommon.RendererEvents?) {
        initialized = true
    }

    fun setScalingType(type: RendererCommon.ScalingType) {
        scaling = type
    }

    fun setEnableHardwareScaler(enabled: Boolean) {}

    fun setMirror(mirror: Boolean) {
        mirrored = mirror
    }

    fun release() {
        initialized = false
    }
}
