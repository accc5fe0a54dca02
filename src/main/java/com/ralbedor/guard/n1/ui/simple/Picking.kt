package com.ralbedor.guard.n1.ui.simple

/** Which date the history's date picker is choosing, if any. */
enum class Picking {
    None,
    Day,
    RangeFrom,
    RangeTo,
}
