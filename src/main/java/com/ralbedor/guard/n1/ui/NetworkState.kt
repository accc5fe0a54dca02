package com.ralbedor.guard.n1.ui

/** The phone's network: connected, connected without verified internet, or without any network. */
enum class NetworkState {
    Online,
    Limited,
    Offline,
}
