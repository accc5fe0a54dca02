/*
 * Pairs a title with an ordered list of step texts.
 */
package com.ralbedor.guard.n1.postorder

data class Protocolo(val title: String, val steps: List<String>)
