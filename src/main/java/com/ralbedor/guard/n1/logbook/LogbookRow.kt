package com.ralbedor.guard.n1.logbook

import com.ralbedor.guard.n1.porter.PorterSyncStage

/** One server- or Porter-sourced row rendered in the Logbook list. */
data class LogbookRow(
    /** Stable identity for list keys. */
    val key: String,
    // -- Visual decision zone -----------------------------------------------
    val title: String,
    /** The entry description, or for queued/failed rows the note composed locally. */
    val body: String,
    /** The incident type label. */
    val typeLabel: String,
    val capturedAt: String,
    val guardName: String?,
    val photoCount: Int,
    // -- Awareness zone -----------------------------------------------------
    val stage: PorterSyncStage,
    val closed: Boolean,
    // -- Action zone (edit affordance for remote Confirmed rows) ------------
    /** The server entry id, when the row has one. */
    val serverEntryId: String? = null,
    /** True when the guard may add a note to this row on-device ("Add note"). */
    val canAddNote: Boolean = false,
    /** Server photo ids for thumbnails (remote rows). */
    val photoIds: List<String> = emptyList(),
    /** The duty session this row belongs to, when known. */
    val dutySessionId: String? = null,
    /**
     * Set for a server row that belongs to a different (closed) duty shift: the
     * shift id it was held for. Null for the active shift's rows.
     */
    val heldForShiftId: String? = null,
) {
    /**
     * Edit is allowed only for open remote Confirmed rows that have a server
     * [serverEntryId] and accept notes.
     */
    val canEdit: Boolean
        get() = canAddNote && serverEntryId != null && stage == PorterSyncStage.Confirmed && !closed

    /**
     * Whether the visible title earns its line under the body: a preview title the
     * body already begins with is suppressed; a distinct (or empty) title keeps it.
     */
    val showsTitle: Boolean
        get() {
            // Strip one trailing ellipsis, either the single character or three dots, and trim
            // again so a truncated preview compares as a prefix. For example, "Gate left open …"
            // becomes "Gate left open", which a body of "Gate left open at north entrance" begins
            // with, so the title is hidden.
            val core = title.trim().removeSuffix("…").removeSuffix("...").trim()
            // Every string starts with "", so without the empty check a blank title would always
            // be hidden. The comparison is case-sensitive.
            return core.isEmpty() || !body.trim().startsWith(core)
        }
}
