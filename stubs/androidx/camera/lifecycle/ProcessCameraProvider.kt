// Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle; CameraX's fake
// camera in androidx.camera:camera-testing is not served here, and the real camera can't run under
// Robolectric): only the members the app calls. The camera is the image file, or the image files
// in turn, that the run names in the system property `camera.image` (PNG or JPEG files, joined by
// the path separator `:`): every camera, front or back, sees those images. Without it there is no
// camera, and binding fails as CameraX does on a device without one.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.UseCase
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.File

class ProcessCameraProvider private constructor() {
    private val bound = mutableListOf<Pair<UseCase, Camera>>()

    /** Binds the use cases to the image-file camera until [owner] is destroyed or unbindAll. */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        val files = System.getProperty(IMAGE_PROPERTY)?.split(File.pathSeparator)?.map(::File)?.takeIf { it.all(File::isFile) }
            ?: throw IllegalArgumentException("Provided camera selector unable to resolve a camera for the given use case")
        check(owner.lifecycle.currentState != Lifecycle.State.DESTROYED) { "Trying to create use case mediator with destroyed lifecycle." }
        val camera = Camera()
        for (useCase in useCases) {
            useCase.bind(files)
            bound += useCase to camera
        }
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) = unbind(camera)
        })
        return camera
    }

    fun unbindAll() {
        bound.map { it.second }.distinct().forEach(::unbind)
    }

    private fun unbind(camera: Camera) {
        bound.filter { it.second === camera }.forEach { (useCase, _) -> useCase.unbind() }
        bound.removeAll { it.second === camera }
        camera.cameraInfo.state.postValue(CameraState(CameraState.Type.CLOSED, null))
    }

    companion object {
        /** The system property naming the image files that stand for the camera. */
        const val IMAGE_PROPERTY = "camera.image"

        private val instance by lazy { ProcessCameraProvider() }

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}
