/*
 * Pairs each kind of document the camera photographs with a CaptureProfile holding its title,
 * typing prompt and framing line; all three profiles pass the same third argument, 1600.
 */
package com.ralbedor.guard.n1.scan

import com.ralbedor.guard.n1.evidence.CaptureProfile

/** What the document camera photographs, with the camera's wording and framing for it. */
enum class DocumentShot(val profile: CaptureProfile) {
    Plate(
        CaptureProfile(
            "Fotografiar patente", "Escribe la patente.", 1600,
            guideAspect = 2.8f, guideLine = "Encuadra la patente",
        ),
    ),
    IdCard(
        CaptureProfile(
            "Fotografiar carnet", "Escribe el RUT y el nombre.", 1600,
            guideAspect = 1.586f, guideLine = "Encuadra el carnet por delante",
        ),
    ),
    /**
     * Label passes no guideAspect, so it takes whatever CaptureProfile gives by default.
     */
    Label(
        CaptureProfile(
            "Fotografiar etiqueta", "Escribe los datos a mano.", 1600,
            guideLine = "Encuadra la etiqueta",
        ),
    ),
}
