package com.ralbedor.guard.n1.ui

/** Which reason a [ReasonPrompt] asks for: a point marked without a GPS fix, or a skipped point. */
enum class ReasonPromptKind { NoFix, Skip }
