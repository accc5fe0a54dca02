package com.ralbedor.guard.n1.postorder

/**
 * Consigna del sitio: intro, protocolos y reglas.
 */
data class ConsignaBook(val intro: String, val protocolos: List<Protocolo>, val reglas: List<String>)
