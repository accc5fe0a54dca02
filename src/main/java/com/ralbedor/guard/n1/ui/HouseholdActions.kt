package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.porter.HouseholdChange
import com.ralbedor.guard.n1.porter.HouseholdEdit
import com.ralbedor.guard.n1.porter.HouseholdUnit

/**
 * Household roster callbacks; every field must be supplied.
 */
internal data class HouseholdActions(
    /** Reads the roster again. */
    val refresh: () -> Unit,
    /** Queues an edit; returns its client id, or null when it could not be queued (off duty). */
    val save: suspend (HouseholdChange) -> String?,
    /** Queues an edit; returns the message to show, or null for none. */
    val edit: suspend (HouseholdChange) -> String?,
    /** Undoes a queued edit. */
    val undo: (HouseholdEdit) -> Unit,
    /** Drops the refused edits of a unit, to look at it again. */
    val review: (HouseholdUnit) -> Unit,
    /** A person's photo bytes (person id, photo id), or null. */
    val photo: suspend (personId: String, etag: String?) -> Any?,
)
