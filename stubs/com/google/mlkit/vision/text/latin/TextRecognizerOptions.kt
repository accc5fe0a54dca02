// Stand-in for ML Kit's Latin-script TextRecognizerOptions (com.google.mlkit:text-recognition): only
// the members the app calls.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
