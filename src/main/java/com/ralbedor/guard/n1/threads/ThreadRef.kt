package com.ralbedor.guard.n1.threads

/** Where a conversation lives + who you're talking to. */
sealed interface ThreadRef {
    val path: String
    val key: String
    data object Central : ThreadRef {
        override val path = "/messages/thread"
        override val key = "central"
    }
    /**
     * The "unit:" prefix keeps unit keys distinct from the central key and unique per unitId.
     */
    data class Unit(val unitId: String) : ThreadRef {
        override val path = "/messages/units/$unitId/thread"
        override val key = "unit:$unitId"
    }
}
