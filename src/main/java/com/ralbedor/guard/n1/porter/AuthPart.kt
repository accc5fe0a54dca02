/*
 * Holds a piece of text with a flag marking it as missing.
 */
package com.ralbedor.guard.n1.porter

data class AuthPart(val text: String, val missing: Boolean)
