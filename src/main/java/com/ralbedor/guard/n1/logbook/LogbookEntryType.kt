package com.ralbedor.guard.n1.logbook

/** The type of a logbook entry; [wire] is the server's entryType. */
enum class LogbookEntryType(val wire: String) {
    Observation("observacion"),
}
