/*
 * Serves two unrelated uses selected by classId. With 0 it sets a semantics content description
 * built from value; with any other id it deletes up to value of the oldest rows from
 * position_outbox and returns a changed-row count.
 */
package com.ralbedor.guard.n1.ui

import androidx.room.util.SQLiteConnectionUtil
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsPropertiesKt

// Either sets the countdown's content description or deletes the oldest queued positions.
class SosPanelLambda12(
    private val value: Int,
    private val classId: Int,) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return when (classId) {
            0 -> {
                val configuration = p1 as SemanticsConfiguration
                // For value 12 the text begins "Quedan 12 s".
                SemanticsPropertiesKt.setContentDescription(configuration, "Quedan " + value + " s para confirmar. Si no confirmas, no se envía nada.")
                Unit
            }
            else -> {
                val connection = p1 as SQLiteConnection

                // Oldest means smallest recordedAtEpochMs, with sessionId and then seq breaking
                // ties. A value of 0 deletes nothing, and SQLite treats a negative LIMIT as
                // unbounded.
                connection.prepare("DELETE FROM position_outbox WHERE rowid IN (SELECT rowid FROM position_outbox ORDER BY recordedAtEpochMs ASC, sessionId ASC, seq ASC LIMIT ?)").use { statement: SQLiteStatement ->
                    statement.bindLong(1, value.toLong())
                    statement.step()
                    // The count is read after step(), once the delete has run; use closes the
                    // statement afterwards.
                    SQLiteConnectionUtil.getTotalChangedRows(connection)
                }
            }
        }
    }
}
