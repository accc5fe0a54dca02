/*
 * Holds an optional document number and name, a notice string, and a flag for clearing the
 * document number.
 */
package com.ralbedor.guard.n1.porter

data class IdScanFill(
    val docNumber: String?,
    val name: String?,
    val notice: String,
    val clearDocNumber: Boolean,
)
