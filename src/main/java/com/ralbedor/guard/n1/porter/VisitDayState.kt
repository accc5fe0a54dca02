package com.ralbedor.guard.n1.porter

/** How a visit of the day book ended, or that it is still inside. */
enum class VisitDayState {
    Inside,
    Left,
    Closed,
    AutoClosed,
    Refused,
    Voided,
}
