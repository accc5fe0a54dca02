/*
 * Handles one incoming value in one of three ways chosen by kind, and the six constructor slots
 * take a different meaning for each kind. Kind 0 handles a camera-permission result. Kind 1 runs a
 * parameterized update on a SQLite connection and returns the changed-row count. Any other kind
 * takes JPEG bytes and launches readHouseholdPhoto in the given coroutine scope.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import androidx.room.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class VisitFormScanResult(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val fifth: Any?,
    private val scope: Any?,
) : (Any) -> Any? {
    override fun invoke(o: Any): Any? {
        return when (kind) {
            0 -> {
                val granted = o as Boolean
                val mode = first as MutableState<Any?>
                val codeValue = third as MutableState<Any?>
                val lastCode = fourth as MutableState<Any?>
                // When permission is granted, beginScan receives the mode string. On denial, a
                // message asking for manual entry goes to lastCode in plate mode and to codeValue
                // in every other mode.
                if (granted) {
                    beginScan(second as MutableState<Any?>, codeValue, lastCode, fifth as MutableState<Any?>, scope as MutableState<Any?>, mode.value as String)
                } else if (mode.value == "plate") {
                    lastCode.value = "Sin permiso de cámara. Escribe la patente."
                } else {
                    codeValue.value = "Sin permiso de cámara. Escribe el RUT y el nombre."
                }
                Unit
            }
            1 -> {
                val pinned = o as SQLiteConnection
                val sql = "UPDATE resident_sos_alerts SET incidentId = COALESCE(?, incidentId), title = ?, instructions = ?, serverStatus = ? WHERE dispatchId = ? AND accountId = ? AND accountId != ''"
                val statement = pinned.prepare(sql)
                try {
                    (first as String?)?.let { statement.bindText(1, it) } ?: statement.bindNull(1)
                    statement.bindText(2, second as String)
                    statement.bindText(3, third as String)
                    statement.bindText(4, fourth as String)
                    statement.bindText(5, fifth as String)
                    statement.bindText(6, scope as String)
                    statement.step()
                    // The count is read from the same pinned connection right after step, and
                    // finally closes the statement even if binding or stepping throws.
                    getTotalChangedRows(pinned)
                } finally {
                    statement.close()
                }
            }
            else -> {
                val jpegBytes = o as ByteArray
                (first as MutableState<Any?>).value = false
                val status = second as MutableState<Any?>
                status.value = "Leyendo la foto…"
                val target = third as MutableState<Any?>
                val detail = fourth as MutableState<Any?>
                val extra = fifth as MutableState<Any?>
                (scope as CoroutineScope).launch { readHouseholdPhoto(jpegBytes, target, detail, extra, status) }
                Unit
            }
        }
    }
}
