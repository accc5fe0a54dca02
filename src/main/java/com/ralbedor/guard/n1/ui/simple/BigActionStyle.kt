package com.ralbedor.guard.n1.ui.simple

/** The look of a [BigAction]: filled (Primary, Danger), plain, or outlined on no fill. */
enum class BigActionStyle {
    Primary,
    Normal,
    Outline,
    Danger,
}
