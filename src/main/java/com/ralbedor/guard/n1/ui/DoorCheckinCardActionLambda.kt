/*
 * Forwards a card's form result to DoorActions for one check-in. Variant 0 casts its argument to
 * PorterDraft and calls accept; any other variant casts it to a String reason and calls reject.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.porter.DoorCheckin
import com.ralbedor.guard.n1.porter.PorterDraft
import kotlin.jvm.functions.Function1

class DoorCheckinCardActionLambda(
    val actions: DoorActions,
    val checkin: DoorCheckin,
    val classId: Int
) : Function1<Any?, Unit> {
    override fun invoke(arg1: Any?) {
        when (classId) {
            0 -> {
                val draft = arg1 as PorterDraft
                actions.accept(checkin.id, draft)
            }

            else -> {
                val reason = arg1 as String
                actions.reject(checkin.id, reason)
            }
        }
    }
}
