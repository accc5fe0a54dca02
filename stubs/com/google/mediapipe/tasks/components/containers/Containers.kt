// Stand-in for MediaPipe's result containers (com.google.mediapipe:tasks-vision, which no registry
// here serves): only the members the app calls, as MediaPipe's accessor methods.
package com.google.mediapipe.tasks.components.containers

class Category(private val index: Int, private val score: Float, private val categoryName: String) {
    fun index() = index

    fun score() = score

    fun categoryName() = categoryName
}

/** A mesh point, x and y as fractions of the image's width and height. */
class NormalizedLandmark(private val x: Float, private val y: Float, private val z: Float) {
    fun x() = x

    fun y() = y

    fun z() = z
}

class Classifications(private val categories: List<Category>) {
    fun categories() = categories
}

class ClassificationResult(private val classifications: List<Classifications>) {
    fun classifications() = classifications
}
