package com.ralbedor.guard.n1.push

/** The surface a tapped push opens; its name travels in the `scg.push.screen` extra. */
enum class PushScreen {
    Home,
    Porteria,
    Central,
    PorteriaMessages,
    DispatchInbox,
    PostOrder,
}
