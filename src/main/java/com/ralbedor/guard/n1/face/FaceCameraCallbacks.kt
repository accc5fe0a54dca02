/*
 * Serves as both the camera permission result callback and the camera state observer, forwarding
 * to one state-held callback: the permission answer as a Boolean, and any camera error other than
 * code 3 as CaptureFailure.NoCamera.
 */
package com.ralbedor.guard.n1.face

import androidx.activity.result.ActivityResultCallback
import androidx.camera.core.CameraState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Observer

class FaceCameraCallbacks(private val onResult: MutableState<(Any?) -> Unit>) : ActivityResultCallback<Boolean>, Observer<CameraState> {
    override fun onActivityResult(granted: Boolean) {
        this.onResult.value(granted)
    }

    override fun onChanged(state: CameraState) {
        val code = state.error?.code
        // Error code 3 is not reported as a failure.
        val failure: CaptureFailure? = if (code != null && code != 3) CaptureFailure.NoCamera else null
        if (failure != null) {
            this.onResult.value(failure)
        }
    }
}
