/*
 * Defines the text styles of the SOS screens. Each style is a call to style with two sizes, a
 * weight and a float. Only ring differs from the rest, with ExtraBold and a non-zero last
 * argument.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

/** Type of the SOS screens: all Bold, except the ring's ExtraBold. */
object GuardSosType {
    val countdown: TextStyle = style(36, 43, FontWeight.Bold, 0f)
    val seconds: TextStyle = style(18, 22, FontWeight.Bold, 0f)
    val question: TextStyle = style(28, 34, FontWeight.Bold, 0f)
    val action: TextStyle = style(18, 22, FontWeight.Bold, 0f)
    val actionLarge: TextStyle = style(22, 26, FontWeight.Bold, 0f)
    val ring: TextStyle = style(52, 56, FontWeight.ExtraBold, 0.05f)
}
