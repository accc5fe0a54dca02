package com.ralbedor.guard.n1.ui.simple

/** The gate tab's sub-pages. */
enum class GatePage {
    /** The gate's start page. */
    Home,

    /** A person entering on foot. */
    Entry,

    /** A visit. */
    Visit,

    /** A vehicle entering. */
    Vehicle,

    /** A delivery. */
    Delivery,

    /** Reading a pass QR. */
    Qr,

    /** The blocked list. */
    Blocked,
    /** The residents: units, their people and vehicles, and the household editor. */
    Residents,

    /** The visit history by day or shift. */
    History,

    /** Residents' requests to join, and a new one. */
    ResidentRequests,
}
