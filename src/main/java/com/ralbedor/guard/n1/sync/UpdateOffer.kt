package com.ralbedor.guard.n1.sync

/** How the duty screen offers an app update. */
enum class UpdateOffer {
    /** No update to offer. */
    None,

    /** A small chip, while a shift is being worked. */
    Chip,

    /** A button below the off-duty screen, for an optional update. */
    Button,

    /** A required update blocks the off-duty screen. */
    Block,
}
