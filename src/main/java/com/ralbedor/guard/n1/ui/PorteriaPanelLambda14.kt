/*
 * Wraps a callback as a no-argument function: classId 0 passes the stored SiteUnit's id, and any
 * other classId passes the whole unit.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.porter.SiteUnit

private class PorteriaPanelLambda14(private val action: (Any?) -> Unit, private val unit: SiteUnit, private val classId: Int) : Function0<Unit> {
    override fun invoke(): Unit {
        when (classId){
            0 -> {
                val id = unit.id
                action(id)
            }
            else -> action(unit)
        }

    }
}
