package com.ralbedor.guard.n1.evidence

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
