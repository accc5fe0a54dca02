package com.ralbedor.guard.n1.ui.simple

import cl.safedipro.guardia.R

/** The glyph a status icon shows ([StatusIcon]); [tint] gives its colour. */
enum class StatusGlyph(val icon: Int) {
    /** Waiting on the phone or being sent. */
    Clock(R.drawable.ic_schedule),

    /** The server received it. */
    Check(R.drawable.ic_check),

    /** Seen by the other person. */
    DoubleCheck(R.drawable.ic_check_circle),

    /** Not sent. */
    Alert(R.drawable.ic_warning_filled),
}
