package com.ralbedor.guard.n1.evidence

/**
 * The camera's wording and constraints for one kind of
 * capture.
 *
 * @param maxDimPx the largest dimension of the photo, in
 *   pixels
 * @param stamped whether the photo is stamped
 * @param guideAspect width/height of the framing guide,
 *   null = no framing guide
 * @param guideWidthShare the framing guide's width, as a
 *   share of the viewfinder width
 * @param guideLine the framing instruction, null when there
 *   is none
 */
data class CaptureProfile(
    val shutter: String,
    val failureTail: String,
    val maxDimPx: Int,
    val stamped: Boolean = false,
    val guideAspect: Float? = null,
    val guideWidthShare: Float = 0.9f,
    val guideLine: String? = null
) {
    /**
     * Report keeps the default null guideAspect, so it shows no framing guide; its photo is
     * stamped and capped at 1600 pixels on its largest side.
     */
    companion object {
        /** The report photo. */
        val Report = CaptureProfile(
            "Capturar foto", "El reporte contin\u00faa sin foto.",
            1600, stamped = true
        )
    }
}
