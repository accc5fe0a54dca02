/*
 * Creates a new MutableState seeded from one PorterDraft field, chosen by classId: 0 the document
 * type's wire value, 1 the document number, 2 the name, and any other value the unit id.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.NeverEqualPolicy
import com.ralbedor.guard.n1.porter.PorterDraft
import kotlin.jvm.functions.Function0

class DoorCheckinsCardLambda9(val draft: PorterDraft, val classId: Int) : Function0<Any?> {
    override fun invoke(): Any? {
        return when (classId) {
            0 -> AnchoredGroupPath.mutableStateOf(draft.docType.wire, NeverEqualPolicy.`INSTANCE$3`)
            1 -> AnchoredGroupPath.mutableStateOf(draft.docNumber, NeverEqualPolicy.`INSTANCE$3`)
            2 -> AnchoredGroupPath.mutableStateOf(draft.name, NeverEqualPolicy.`INSTANCE$3`)
            else -> AnchoredGroupPath.mutableStateOf(draft.unitId ?: "", NeverEqualPolicy.`INSTANCE$3`)
        }
    }
}
