package com.ralbedor.guard.n1.porter

/** Un cuadro del scan: el [text] leído y los [codes]; vacío por defecto. */
data class ScanFrame(val text: String = "", val codes: List<String> = emptyList())
