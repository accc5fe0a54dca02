package com.ralbedor.guard.n1.calls

/** What video a call's link carries. */
enum class VideoLine {
    /** Voice only. */
    None,
    /** Video from Central only; no camera here. */
    ReceiveOnly,
    /** Video both ways, with the camera. */
    Bidirectional,
}
