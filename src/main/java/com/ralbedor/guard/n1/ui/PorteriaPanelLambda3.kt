/*
 * Packages a composable call to run later as a Function2 of composer and int, choosing the target
 * by classId: 0 is SectionHead, 1 AyudaPaso, 2 UnreadDot, 3 StepLine, and any other value
 * QueueCount. Each receives the stored index and text plus the current composer. The int argument
 * is ignored, and the flags come from a constant given to updateChangedFlags: 7 for SectionHead
 * and 1 elsewhere.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import com.ralbedor.guard.n1.ui.simple.AyudaPaso
import com.ralbedor.guard.n1.ui.simple.QueueCount
import com.ralbedor.guard.n1.ui.simple.StepLine
import com.ralbedor.guard.n1.ui.simple.UnreadDot

private class PorteriaPanelLambda3 private constructor(private val classId: Int, private val index: Int, private val text: String) : Function2<ComposerImpl, Int, Unit> {
    /**
     * Both public constructors pass classId through and drop flags; they differ only in whether
     * index or text comes first.
     */
    constructor(index: Int, text: String, flags: Int, classId: Int) : this(classId, index, text){}
    constructor(text: String, index: Int, flags: Int, classId: Int) : this(classId, index, text){}

    override fun invoke(arg0: ComposerImpl, arg1: Int): Unit {
        when (classId){
            0 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(7)
                SectionHead(index, updateChangedFlags, arg0, text)
            }
            1 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
                AyudaPaso(index, updateChangedFlags, arg0, text)
            }
            2 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
                UnreadDot(index, updateChangedFlags, arg0, text)
            }
            3 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
                StepLine(index, updateChangedFlags, arg0, text)
            }
            else -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
                QueueCount(index, updateChangedFlags, arg0, text)
            }
        }

    }
}
