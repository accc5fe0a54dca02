// Stand-in for CameraX's camera handles (androidx.camera:camera-core; CameraX's fake camera in
// androidx.camera:camera-testing is not served here): only the members the app calls. The camera is
// an image file (see ProcessCameraProvider): it is open while bound, has no flash unit, and takes
// torch and focus requests without effect.
package androidx.camera.core

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        @JvmField
        val DEFAULT_FRONT_CAMERA = CameraSelector(0)

        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector(1)
    }
}

class CameraState internal constructor(val type: Type, val error: StateError?) {
    enum class Type { PENDING_OPEN, OPENING, OPEN, CLOSING, CLOSED }

    class StateError internal constructor(val code: Int)
}

open class MeteringPoint internal constructor(val x: Float, val y: Float)

abstract class MeteringPointFactory {
    /** A point in the view's coordinates, as a fraction of its size. */
    fun createPoint(x: Float, y: Float): MeteringPoint {
        val (width, height) = size()
        return MeteringPoint(if (width > 0) x / width else 0f, if (height > 0) y / height else 0f)
    }

    protected abstract fun size(): Pair<Float, Float>
}

class FocusMeteringAction private constructor(val point: MeteringPoint) {
    class Builder(private val point: MeteringPoint) {
        fun build() = FocusMeteringAction(point)
    }
}

class FocusMeteringResult internal constructor()

class CameraControl internal constructor() {
    fun enableTorch(torch: Boolean): ListenableFuture<Void?> = Futures.immediateFuture(null)

    fun startFocusAndMetering(action: FocusMeteringAction): ListenableFuture<FocusMeteringResult> =
        Futures.immediateFuture(FocusMeteringResult())
}

class CameraInfo internal constructor() {
    internal val state = MutableLiveData(CameraState(CameraState.Type.OPEN, null))

    val cameraState: LiveData<CameraState> get() = state

    fun hasFlashUnit() = false
}

class Camera internal constructor() {
    val cameraControl = CameraControl()
    val cameraInfo = CameraInfo()
}
