package com.ralbedor.guard.n1.porter

/** The state of reading the next page of a list already shown. */
enum class MoreRead {
    Idle,
    Loading,
    Failed,
}
