package com.ralbedor.guard.n1.ui

/** The severity a chip, pill or banner is drawn in; [colors] gives its colours. */
enum class Tone {
    Neutral,
    Info,
    Ok,
    Warn,
    Late,
    Danger,
    Accent,
}
