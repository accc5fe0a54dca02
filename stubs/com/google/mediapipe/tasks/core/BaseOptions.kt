// Stand-in for MediaPipe's task options (com.google.mediapipe:tasks-vision, which no registry here
// serves): only the members the app calls. The stand-in tasks keep the model path but load no model.
package com.google.mediapipe.tasks.core

enum class Delegate { CPU }

class BaseOptions private constructor(val modelAssetPath: String?, val delegate: Delegate) {
    class Builder internal constructor() {
        private var path: String? = null
        private var delegate = Delegate.CPU

        fun setModelAssetPath(path: String) = apply { this.path = path }

        fun setDelegate(delegate: Delegate) = apply { this.delegate = delegate }

        fun build() = BaseOptions(path, delegate)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
