package com.ralbedor.guard.n1.ui

/**
 * The place shown in the on-duty shell's body. The declaration order is the order of the pages in
 * DutyScreenOnDutyShellPage, which branches on the ordinal.
 */
enum class DutyPlace {
    /** The gate (or the post order while it waits for an ack). */
    Porteria,

    /** The "Más" home: tasks, round, gate shortcuts and settings. */
    More,

    /** The round and its map. */
    Patrol,

    /** Parcels. */
    Parcel,

    /** Messages with Central and units. */
    Messages,

    /** The shift's handover and clock-out. */
    Turno,

    /** The logbook and the report form. */
    Logbook,

    /** Tasks. */
    Tasks,

    /** The gate's access points. */
    AccessPoints,

    /** Work still to send. */
    PorEnviar,
}
