/*
 * Re-invokes one of six composables on recomposition, each taking two captured values and one
 * boolean. The two values are stored untyped in primary and secondary and cast back per branch, so
 * the constructor that fills them and the branch that reads them must agree on which type sits in
 * which slot; a mismatch surfaces only as a ClassCastException when the lambda runs.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.foundation.relocation.BringIntoViewRequesterImpl
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import com.google.android.gms.internal.mlkit_vision_common.zzlk
import com.ralbedor.guard.n1.calls.CallPictures
import com.ralbedor.guard.n1.porter.Authorizer
import com.ralbedor.guard.n1.porter.UnitKind
import com.ralbedor.guard.n1.resident.ResidentRequestRow
import com.ralbedor.guard.n1.ui.simple.ParcelTabs
import org.webrtc.VideoTrack

/** Restart lambda for a composable taking two values and a flag, picked by [classId]. */
class VisitFormLambda97 private constructor(
    val classId: Int,
    val primary: Any?,
    val flag: Boolean,
    val secondary: Any?
) : (Any?, Any?) -> Any? {

    /**
     * Both general constructors store the same fields and differ only in where flag sits among the
     * parameters; the changed value is discarded.
     */
    constructor(primary: Any?, secondary: Any?, flag: Boolean, changed: Int, classId: Int) : this(classId, primary, flag, secondary)
    constructor(primary: Any?, flag: Boolean, secondary: Any?, changed: Int, classId: Int) : this(classId, primary, flag, secondary)
    /**
     * classId is fixed to 4, so the two actions always reach ParcelTabs, the first as primary and
     * the second as secondary.
     */
    constructor(flag: Boolean, first: () -> Unit, second: () -> Unit, changed: Int) : this(4, first, flag, second)

    /**
     * composer must be a ComposerImpl; the changed argument is not read.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        val composerImpl = composer as ComposerImpl;
        when (classId) {
            0 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1);
                        // secondary must be an Array<Any?>, not a List, for this cast to succeed.
                        KeepInSightWhileTyping(
                            primary as BringIntoViewRequesterImpl,
                            flag,
                            secondary as Array<Any?>,
                            composerImpl,
                            updateChangedFlags
                        );
                return Unit
            }

            1 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1);
                        CallPictures(
                            primary as VideoTrack,
                            secondary as VideoTrack,
                            flag,
                            composerImpl,
                            updateChangedFlags
                        );
                return Unit
            }

            2 -> {
                // 1 or 48 is 49, so AuthorizerText receives bits 0, 4 and 5 set, while every other
                // branch passes 1.
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1 or 48);
                        AuthorizerText(
                            primary as Authorizer,
                            flag,
                            secondary as Modifier,
                            composerImpl,
                            updateChangedFlags
                        );
                return Unit
            }

            3 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1);
                        UnitPreview(primary as String, secondary as UnitKind, flag, composerImpl, updateChangedFlags);
                return Unit
            }

            4 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1);
                        // primary and secondary are read as two no-argument functions, in that
                        // order, matching the third constructor.
                        val function = primary;
                        val otherFunction = secondary;
                        ParcelTabs(
                            flag,
                            function as () -> Unit,
                            otherFunction as () -> Unit,
                            composerImpl,
                            updateChangedFlags
                        );
                return Unit
            }

            else -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1);
                        // Any classId outside 0 to 4 ends here, so a general constructor given
                        // such a value reaches zzlk.RequestCard with a ResidentRequestRow and a
                        // one-argument callback.
                        zzlk.RequestCard(
                    primary as ResidentRequestRow,
                    flag,
                    secondary as (Any?) -> Unit,
                    composerImpl,
                    updateChangedFlags
                );
                return Unit
            }
        }
    }
}
