// Stand-in for MediaPipe's image container (com.google.mediapipe:tasks-vision, which no registry here
// serves): only the members the app calls. The image keeps the bitmap it was built from.
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

class MPImage internal constructor(val bitmap: Bitmap)

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build() = MPImage(bitmap)
}
