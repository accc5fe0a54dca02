// Stand-in for MediaPipe's RunningMode (com.google.mediapipe:tasks-vision, which no registry here
// serves): only the members the app calls.
package com.google.mediapipe.tasks.vision.core

enum class RunningMode { IMAGE, VIDEO }
