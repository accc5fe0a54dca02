/*
 * Holds one captured value and an Int, and when invoked calls one of five composables chosen by
 * classId, passing the composer from the first argument: 0 DoorTile, 1 DocumentPhotoDialog, 2
 * ParcelHistoryRow, 3 PassCamera, and any other value ProximoRow. The payload is cast to the
 * chosen composable's parameter type, so a payload of the wrong type fails with ClassCastException
 * on invoke.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import com.ralbedor.guard.n1.parcel.ParcelServerRow
import com.ralbedor.guard.n1.scan.DocumentCameraRequest
import com.ralbedor.guard.n1.scan.DocumentPhotoDialogKt
import com.ralbedor.guard.n1.ui.simple.EntregadasPageKt
import com.ralbedor.guard.n1.ui.simple.PorteriaRouteKt
import com.ralbedor.guard.n1.ui.simple.ProximoTurno
import com.ralbedor.guard.n1.ui.simple.TurnoMesonKt
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

class DoorCheckinsCardLambda19 private constructor(
    val classId: Int,
    val number: Int,
    val payload: Any?,
) : Function2<Any?, Any?, Unit> {
    // Door tile variant; the last argument is ignored and the variant is always 0.
    constructor(icon: Int, tone: Tone, ignored: Int) : this(0, icon, tone)

    /**
     * The argument order differs from the primary constructor: payload comes first, then the flags
     * number, then the variant.
     */
    constructor(payload: Any?, number: Int, classId: Int) : this(classId, number, payload)

    override fun invoke(arg1: Any?, arg2: Any?) {
        val changedFlags: Int
        when (classId) {
            0 -> {
                // In this variant number carries the icon, not flags, so a fixed flags value is
                // used instead of number or 1.
                changedFlags = AnchoredGroupPath.updateChangedFlags(49)
                DutyBandKt.DoorTile(number, payload as Tone, arg1 as ComposerImpl, changedFlags)
            }
            1 -> {
                // In variants 1 and up, number is the caller's changed flags with bit 0 forced on,
                // e.g. 0x6 becomes 0x7.
                changedFlags = AnchoredGroupPath.updateChangedFlags(number or 1)
                DocumentPhotoDialogKt.DocumentPhotoDialog(payload as DocumentCameraRequest, arg1 as ComposerImpl, changedFlags)
            }
            2 -> {
                changedFlags = AnchoredGroupPath.updateChangedFlags(number or 1)
                EntregadasPageKt.ParcelHistoryRow(payload as ParcelServerRow, arg1 as ComposerImpl, changedFlags)
            }
            3 -> {
                changedFlags = AnchoredGroupPath.updateChangedFlags(number or 1)
                PorteriaRouteKt.PassCamera(payload as Function1<Any?, Unit>, arg1 as ComposerImpl, changedFlags)
            }
            else -> {
                changedFlags = AnchoredGroupPath.updateChangedFlags(number or 1)
                TurnoMesonKt.ProximoRow(payload as ProximoTurno, arg1 as ComposerImpl, changedFlags)
            }
        }
    }
}
