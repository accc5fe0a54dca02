package com.ralbedor.guard.n1.ui

/** Where one SOS send stands. */
enum class SosDelivery {
    Sending,
    Received,
    DeliveredFromQueue,
    Queued,
    Refused,
    NotSaved,
}
