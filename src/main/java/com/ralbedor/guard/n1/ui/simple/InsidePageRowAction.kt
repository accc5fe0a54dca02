/*
 * When invoked, runs the row's callback, passing the row's key when classId is 0 and the whole row
 * for any other classId.
 */
package com.ralbedor.guard.n1.ui.simple

import com.ralbedor.guard.n1.porter.PorterInsideRow

class InsidePageRowAction(
    private val callback: (Any?) -> kotlin.Unit,
    private val row: PorterInsideRow,
    private val classId: Int,
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        when (classId) {
            0 -> {
                callback.invoke(row.key)
            }
            else -> {
                callback.invoke(row)
            }
        }
    }
}
