package com.ralbedor.guard.n1.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** Type outside the Material rungs: the badge digits and the two heading sizes. */
object GuardType {
    /** A count or short mark on a badge. */
    val unit: TextStyle = style(12, 16, FontWeight.Bold, 0f)

    /** Heading size of a section in a compact layout. */
    val sectionHeading: TextUnit = 20.sp

    /** Heading size of a whole screen. */
    val screenHeading: TextUnit = 26.sp
}
