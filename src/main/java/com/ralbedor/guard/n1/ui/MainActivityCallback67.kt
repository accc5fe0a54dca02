/*
 * Turns one four-argument call into one of three actions chosen by classId. Action 0 launches a
 * logbook-note save in viewModelScope and returns Unit. Action 1 releases held SOS details, and
 * any other value registers a resident entry. Both of those run on the Continuation passed as the
 * fourth argument, so they return a result or COROUTINE_SUSPENDED.
 */
package com.ralbedor.guard.n1.ui

import androidx.lifecycle.viewModelScope
import androidx.room.withTransaction
import com.ralbedor.guard.n1.logbook.LogbookNoteKind
import com.ralbedor.guard.n1.logbook.LogbookRow
import com.ralbedor.guard.n1.outbox.SosDetailsOutboxRepository
import kotlinx.coroutines.launch
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/** Four-argument callback of the main screen; [classId] picks the action it runs on [receiver]. */
class MainActivityCallback67(
    private val receiver: Any,
    private val classId: Int,
) : (Any?, Any?, Any?, Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? = when (classId) {

        0 -> kotlin.Unit.also {
            val row = p1 as LogbookRow
            val kind = p2 as LogbookNoteKind
            val text = p3 as String
            // extra may be null and is passed to saveLogbookNote as is.
            val extra = p4 as String?
            (receiver as DutyViewModel).viewModelScope.launch {
                (receiver as DutyViewModel).saveLogbookNote(
                    row,
                    kind,
                    text,
                    extra,
                )
            }
        }

        1 -> {
            val repository = receiver as SosDetailsOutboxRepository
            val sosId = p1 as String
            val shiftId = p2 as String
            val details = p3 as String
            startOn(p4) {
                // releaseHeld runs inside one Room transaction, so its database work commits or
                // rolls back as a whole.
                repository.db.withTransaction { repository.releaseHeld(sosId, shiftId, details) }
                // The caller gets Unit rather than whatever the transaction returned.
                Unit
            }
        }

        else -> startOn(p4) {
            (receiver as DutyViewModel).registerResidentEntry(
                p1 as String,
                p2 as String,
                p3 as String,
            )
        }
    }

    // Runs a suspending block on the caller's continuation; returns its result or COROUTINE_SUSPENDED.
    @Suppress("UNCHECKED_CAST")
    private fun startOn(continuation: Any?, block: suspend () -> Any?): Any? =
        block.startCoroutineUninterceptedOrReturn(continuation as Continuation<Any?>)
}
