package com.ralbedor.guard.n1.calls

/** Connection state of a call's peer link. */
enum class LinkState { Connected, Disconnected, Failed, Other }
