package com.ralbedor.guard.n1.ui

/** The glyph of a report's plate ([ReportFace]); ReportarRoute maps it by position. */
enum class ReportMark {
    Clock,
    Check,
    Alert,
}
