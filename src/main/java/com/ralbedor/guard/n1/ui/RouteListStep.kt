package com.ralbedor.guard.n1.ui

/** What to do with a resumed round once the site's route list is asked for. */
enum class RouteListStep {
    UseFresh,
    GiveUp,
    KeepDisk,
    Retry,
}
