// Stand-in for ML Kit text recognition (com.google.mlkit:text-recognition, which runs in Play
// services' native code): the same calls, handed on to Debian's Tesseract OCR (the `tesseract`
// command of the tesseract-ocr package, with its Spanish data from tesseract-ocr-spa), which reads the image's
// luminance. Without that command every recognition fails, as ML Kit's does without its module.
// Only the members the app calls.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}

/** What was read: the lines of text, joined by newlines. */
class Text(val text: String)

class TextRecognizer internal constructor() : Closeable {
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()

    fun process(image: InputImage): Task<Text> = Tasks.call(worker) { read(image) }

    private fun read(image: InputImage): Text {
        // A PGM file: the grey bytes behind a short header, which Tesseract reads as it is.
        val pgm = File.createTempFile("ocr", ".pgm")
        try {
            pgm.outputStream().use { out ->
                out.write("P5\n${image.width} ${image.height}\n255\n".toByteArray(Charsets.US_ASCII))
                out.write(image.luminance)
            }
            // Spanish data (Latin script, with the digits and capitals of plates and ID numbers);
            // no second pass over inverted lines and one thread, or a photo full of bars (a PDF417
            // code) keeps Tesseract busy for tens of seconds.
            val process = ProcessBuilder("tesseract", pgm.path, "stdout", "-l", "spa", "-c", "tessedit_do_invert=0")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .also { it.environment()["OMP_THREAD_LIMIT"] = "1" }
                .start()
            val out = process.inputStream.bufferedReader().readText()
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                throw IOException("tesseract timed out")
            }
            if (process.exitValue() != 0) throw IOException("tesseract exited with ${process.exitValue()}")
            return Text(out.lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n"))
        } finally {
            pgm.delete()
        }
    }

    override fun close() {
        worker.shutdown()
    }
}
