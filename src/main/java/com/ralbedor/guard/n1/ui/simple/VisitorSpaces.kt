package com.ralbedor.guard.n1.ui.simple

/**
 * Espacios de visita libres y ocupados.
 */
data class VisitorSpaces(val free: List<Int>, val taken: List<Int>)
