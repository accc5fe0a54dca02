// Stand-in for CameraX's PreviewView (androidx.camera:camera-view): only the members the app calls.
// A plain FrameLayout: the stand-in camera (see ProcessCameraProvider) draws no preview.
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.MeteringPointFactory
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    enum class ImplementationMode { PERFORMANCE, COMPATIBLE }

    enum class ScaleType { FILL_START, FILL_CENTER, FILL_END, FIT_START, FIT_CENTER, FIT_END }

    var implementationMode = ImplementationMode.PERFORMANCE
    var scaleType = ScaleType.FILL_CENTER

    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}

    val meteringPointFactory: MeteringPointFactory = object : MeteringPointFactory() {
        override fun size() = width.toFloat() to height.toFloat()
    }
}
