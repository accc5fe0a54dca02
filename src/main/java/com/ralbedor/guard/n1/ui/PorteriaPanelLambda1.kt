/*
 * Wraps a string callback and a stored value as a no-argument function; every classId branch makes
 * the same call, action(value).
 */
package com.ralbedor.guard.n1.ui

private class PorteriaPanelLambda1(private val classId: Int, private val value: String, private val action: (String) -> Unit) : Function0<Unit> {
    override fun invoke(): Unit {
        when (classId){
            0 -> action(value)
            1 -> action(value)
            else -> action(value)
        }

    }
}
