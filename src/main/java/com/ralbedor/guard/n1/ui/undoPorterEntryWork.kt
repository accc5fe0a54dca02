/*
 * Hands the entry undo to the model's porteria object, suspending until done.
 */
package com.ralbedor.guard.n1.ui

internal suspend fun undoPorterEntryWork(c: DutyViewModel) {
    c.porteria.undoEntry()
}
