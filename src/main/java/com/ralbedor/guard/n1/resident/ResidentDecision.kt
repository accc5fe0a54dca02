package com.ralbedor.guard.n1.resident

/** The administration's decision on a resident request; an unknown status reads as [Pending]. */
enum class ResidentDecision(val wire: String) {
    Pending("pending"),
    Approved("approved"),
    Rejected("rejected");

    companion object {
        fun fromWire(wire: String?): ResidentDecision = entries.firstOrNull { it.wire == wire } ?: Pending
    }
}
