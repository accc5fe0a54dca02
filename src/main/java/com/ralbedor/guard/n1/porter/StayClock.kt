package com.ralbedor.guard.n1.porter

/** How a visit stands against its expected exit. */
enum class StayClock {
    OnTime,
    Soon,
    Overdue,
}
