package com.ralbedor.guard.n1.parcel

/**
 * What voiding a parcel came to: voided on the server, already gone from the desk (409), never
 * reached the server, a reason still missing, or a failure.
 */
enum class ParcelVoidOutcome { Voided, AlreadyGone, NotOnServer, NeedsReason, Failed }
