package com.ralbedor.guard.n1.face

import com.ralbedor.guard.n1.api.FaceEnrollWire
import com.ralbedor.guard.n1.api.FaceProofWire
import kotlinx.serialization.Serializable

/**
 * O anexo cifrado: a prova de rosto, o cadastro opcional ou o motivo de o
 * rosto estar indisponivel.
 */
@Serializable
internal data class FaceAttachment(
    val face: FaceProofWire? = null,
    val faceEnroll: FaceEnrollWire? = null,
    val faceUnavailable: String? = null,
)
