package com.ralbedor.guard.n1.evidence

import androidx.camera.core.ImageCapture

/**
 * The camera screen's text and state: the shutter label,
 * the shutter's [ShutterStage], the cancel label, the
 * failure line, the flash choice, the torch and the
 * framing line.
 */
internal data class CameraChrome(
    val shutter: String,
    val stage: ShutterStage,
    val cancelLabel: String,
    /** The line shown near the shutter on a failure, null
     *  when there is none. */
    val error: String?,
    /** The chosen [FlashChoice], null when there is none. */
    val flash: FlashChoice?,
    /** Whether the torch is lit. */
    val torch: Boolean,
    /** The framing line for a guided capture, null when
     *  there is none. */
    val guideLine: String?,
    val writeByHand: Boolean
)

/** Where the shutter stands: waiting for the camera, ready, taking the photo or saving it. */
internal enum class ShutterStage { Starting, Ready, Taking, Saving }

/**
 * The flash setting the toggle cycles through, with the capture's [mode], the toggle's short
 * [word] and what a screen reader says.
 */
internal enum class FlashChoice(val mode: Int, val word: String, val description: String) {
    Auto(ImageCapture.FLASH_MODE_AUTO, "Auto", "Flash: automático"),
    On(ImageCapture.FLASH_MODE_ON, "Flash", "Flash: sí"),
    Off(ImageCapture.FLASH_MODE_OFF, "Sin flash", "Flash: no"),
}
