// Stand-in for MediaPipe's task options (com.google.mediapipe:tasks-vision, which no registry here
// serves): only the members the app calls. The stand-in tasks load no model, so the model path and
// the delegate are taken and left unused.
package com.google.mediapipe.tasks.core

enum class Delegate { CPU }

class BaseOptions private constructor() {
    class Builder internal constructor() {
        fun setModelAssetPath(path: String) = this

        fun setDelegate(delegate: Delegate) = this

        fun build() = BaseOptions()
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
