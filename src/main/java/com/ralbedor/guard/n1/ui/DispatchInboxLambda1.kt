/*
 * Replays a DispatchInbox call with the list, busy flag, action callback, compact flag, close
 * callback and error captured at construction, taking the composer from the first argument and
 * ignoring the second.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import com.ralbedor.guard.n1.api.DispatchDto

class DispatchInboxLambda1(
    val list: ArrayList<DispatchDto>,
    val busy: Boolean,
    val onAction: Function2<DispatchDto, String, Unit>,
    val compact: Boolean,
    val onClose: Function3<DispatchDto, String, String, Unit>,
    val error: String?,
    changed: Int,
) : Function2<Any?, Any?, Unit> {

  override fun invoke(p1: Any?, p2: Any?) {
    val impl = p1 as ComposerImpl
    val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
    val list = list
    val function = onClose
    val s = error
    DutyBandKt.DispatchInbox(list, busy, onAction, compact, function, s, impl, updateChangedFlags)
  }
}
