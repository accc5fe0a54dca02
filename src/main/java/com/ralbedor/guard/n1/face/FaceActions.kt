package com.ralbedor.guard.n1.face

/**
 * Acoes da tela de rosto: `accept` aceita a oferta, `captured` recebe a
 * captura, `failed` recebe a falha e `back` sai da tela.
 */
data class FaceActions(
    val accept: () -> Unit,
    val captured: (FaceProof) -> Unit,
    val failed: (CaptureFailure) -> Unit,
    val back: () -> Unit,
)
