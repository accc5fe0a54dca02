/*
 * Packages a UnitPicker call to run later as a Function2 of composer and int, holding every
 * argument it needs, from the units and selection to the focus requester and callbacks. Both
 * classId branches make the identical call, and the int argument is ignored.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.focus.FocusRequester
import com.ralbedor.guard.n1.porter.NewUnitMode

private class PorteriaPanelLambda8(private val units: List<*>, private val selected: String, private val enabled: Boolean, private val mode: NewUnitMode, private val onPick: (Any?) -> Unit, private val requester: FocusRequester, private val onChange: (Any?) -> Unit, private val flags: Int, private val extraFlags: Int, private val classId: Int) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(arg0: ComposerImpl, arg1: Int): Unit {
        when (classId){
            0 -> {
                // Setting the lowest bit before updateChangedFlags means stored flags of 6 become
                // 7, while 7 stays 7; extraFlags is passed on unchanged.
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(flags or 1)
                UnitPicker(units, selected, enabled, mode, onPick, requester, onChange, arg0, updateChangedFlags, extraFlags)
            }
            else -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(flags or 1)
                UnitPicker(units, selected, enabled, mode, onPick, requester, onChange, arg0, updateChangedFlags, extraFlags)
            }
        }

    }
}
