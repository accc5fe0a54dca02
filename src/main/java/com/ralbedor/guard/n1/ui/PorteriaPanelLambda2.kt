/*
 * Packages a composable call to run later as a Function2 of composer and int. ClassId 0 renders
 * ChoiceRow and any other value renders TypeChips, both with the stored text, label, items and
 * onSelect. The int argument is ignored, and the flags come from a fixed constant.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import com.ralbedor.guard.n1.ui.simple.TypeChips

private class PorteriaPanelLambda2 private constructor(private val classId: Int, private val text: String, private val items: ArrayList<*>, private val label: String, private val onSelect: (Any?) -> Unit) : Function2<ComposerImpl, Int, Unit> {
    /**
     * Its classId parameter is unused: this overload, with text before items, fixes classId 0, and
     * the next one, with items first, fixes 1.
     */
    constructor(text: String, items: ArrayList<*>, label: String, onSelect: (Any?) -> Unit, classId: Int) : this(0, text, items, label, onSelect){}
    constructor(items: ArrayList<*>, text: String, label: String, onSelect: (Any?) -> Unit, classId: Int) : this(1, text, items, label, onSelect){}

    override fun invoke(arg0: ComposerImpl, arg1: Int): Unit {
        when (classId){
            0 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(7)
                ChoiceRow(updateChangedFlags, arg0, text, label, items, onSelect)
            }
            else -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
                TypeChips(updateChangedFlags, arg0, text, label, items, onSelect)
            }
        }

    }
}
