package com.ralbedor.guard.n1.threads

/** Where a conversation lives + who you're talking to. */
sealed interface ThreadRef {
    val path: String
    val key: String
    data object Central : ThreadRef {
        override val path = "/messages/thread"
        // The wire value pushes, notification replies and the refresh worker use.
        override val key = "guard:me"
    }
    /**
     * The "unit:" prefix keeps unit keys distinct from the central key and unique per unitId.
     */
    data class Unit(val unitId: String) : ThreadRef {
        override val path = "/messages/units/$unitId/thread"
        override val key = "unit:$unitId"
    }
}
