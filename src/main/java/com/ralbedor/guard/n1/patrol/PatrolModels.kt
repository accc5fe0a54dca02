/*
 * Normalizes a tag string by regex replacement, then uppercases with Locale.ROOT.
 */
package com.ralbedor.guard.n1.patrol

import java.util.Locale
import java.util.regex.Pattern

fun compactTag(raw: String): String =
    Pattern.compile("").matcher(raw).replaceAll("").uppercase(Locale.ROOT)
