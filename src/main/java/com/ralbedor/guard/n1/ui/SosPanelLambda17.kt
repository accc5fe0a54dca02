/*
 * Re-runs one of seventeen composables from three untyped captured values and an int, selected by
 * classId from 0 to 15; any other id falls to ShiftCorner. Three secondary constructors reorder
 * their arguments into first, second and third so that each branch's casts line up with its
 * target's parameters. Most branches pass value with bit 0 set as the changed flags. Branches 3,
 * 4, 10 and 13 use fixed flags instead and pass value as an ordinary argument. Whatever the chosen
 * composable returns is returned from invoke.
 */
package com.ralbedor.guard.n1.ui

import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.ralbedor.guard.n1.ayuda.AyudaStore
import com.ralbedor.guard.n1.evidence.CapturedPhoto
import com.ralbedor.guard.n1.patrol.PatrolProgress
import com.ralbedor.guard.n1.porter.HouseholdPerson
import com.ralbedor.guard.n1.porter.HouseholdUnit
import com.ralbedor.guard.n1.postorder.PostOrder
import com.ralbedor.guard.n1.ui.simple.AddAction
import com.ralbedor.guard.n1.ui.simple.AyudaSheet
import com.ralbedor.guard.n1.ui.simple.BigActionStyle
import com.ralbedor.guard.n1.ui.simple.CurrentConsigna
import com.ralbedor.guard.n1.ui.simple.DeliveryPhoto
import com.ralbedor.guard.n1.ui.simple.EditAction
import com.ralbedor.guard.n1.ui.simple.ExitQueuedRoute
import com.ralbedor.guard.n1.ui.simple.Notice
import com.ralbedor.guard.n1.ui.simple.RoundHeading
import com.ralbedor.guard.n1.ui.simple.ShiftCorner
import java.time.OffsetDateTime
import kotlinx.coroutines.scheduling.DefaultIoScheduler

// Recomposition callbacks for several composables, selected by classId.
class SosPanelLambda17(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val value: Int,
    private val classId: Int,) : Function2<Any?, Any?, Any?> {
    /**
     * Fills the classId 3 case: modifier, color and impl become first, second and third, and i1
     * becomes value, which branch 3 passes after the flags.
     */
    constructor(modifier: Modifier, color: Color, impl: ComposableLambdaImpl, i: Int, i1: Int) : this(
    modifier, color, impl, i1,
    3,
    )

    /**
     * Keeps o, o1 and o2 in order as first to third, takes value from i and classId from the last
     * argument, so the caller picks the branch.
     */
    constructor(o: Any?, i: Int, o1: Any?, o2: Any?, i1: Int, i2: Int) : this(
    o, o1, o2,
    i,
    i2,
    )

    /**
     * Swaps the first two arguments so s is stored as first and o as second. Branches 1 and 6 cast
     * them back, giving LocationFixCard or PersonPhoto the values (o, s, function) in this
     * constructor's order.
     */
    constructor(o: Any?, s: String, function: Function<*>, i: Int, i1: Int) : this(
    s, o, function,
    i,
    i1,
    )

    /**
     * In every branch p1 must be the composer and p2 an Int; p2 is only type-checked and its value
     * is never read.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (classId) {
            0 -> {


                val impl = p1 as ComposerImpl
                p2 as Int
                // With value 6, value or 1 gives 7 before updateChangedFlags, and the same step
                // repeats in every branch that derives its flags from value.
                AnchoredGroupPath.updateChangedFlags(value or 1).let { updatedChanged ->
                    CallCentral(
                        first as String,
                        second as SosActions,
                        third as BigActionStyle,
                        impl,
                        updatedChanged,
                    )
                }
            }

            1 -> {


                val impl = p1 as ComposerImpl
                p2 as Int
                AnchoredGroupPath.updateChangedFlags(value or 1).let { updatedChanged ->
                    LocationFixCard(
                        second as LocationFix,
                        first as String,
                        third as (com.ralbedor.guard.ui.PermissionWizardEvent) -> Unit,
                        impl,
                        updatedChanged,
                    )
                }
            }

            2 -> {


                val impl = p1 as ComposerImpl
                p2 as Int
                // The third value must be Modifier.Companion itself rather than a built Modifier
                // chain, because the cast targets the companion's own type; branch 4 has the same
                // requirement.
                AnchoredGroupPath.updateChangedFlags(value or 1).let { updatedChanged ->
                    NoticeLine(
                        first as String,
                        second as Tone,
                        third as Modifier.Companion,
                        impl,
                        updatedChanged,
                    )
                }
            }

            3 -> {


                val impl = p1 as ComposerImpl
                p2 as Int
                // The flags are the fixed 385 rather than being derived from value, and value
                // travels as the final argument to InsetItem_BAq54LU.
                AnchoredGroupPath.updateChangedFlags(385).let { updatedChanged ->
                    InsetItem_BAq54LU(
                        first as Modifier,
                        second as Color,
                        third as ComposableLambdaImpl,
                        impl,
                        updatedChanged,
                        value,
                    )
                }
            }

            4 -> {


                val impl = p1 as ComposerImpl
                p2 as Int
                // 0b001 or 1 is just 1, so the flags are constant here, while value goes to
                // SegmentedChoice as its second argument.
                AnchoredGroupPath.updateChangedFlags(0b001 or 1).let { updatedChanged ->
                    SegmentedChoice(
                        first as List<String>,
                        value,
                        second as (String) -> Unit,
                        third as Modifier.Companion,
                        impl,
                        updatedChanged,
                    )
                }
            }

            5 -> {


                val impl = p1 as ComposerImpl
                p2 as Int
                // third is cast to a three-argument function type; because of erasure, only its
                // arity is checked at runtime, not its parameter types.
                AnchoredGroupPath.updateChangedFlags(value or 1).let { updatedChanged ->
                    PersonLines(
                        first as HouseholdUnit,
                        second as HouseholdPerson,
                        third as (VisitFormResult, HouseholdTap, HouseholdPerson) -> Unit,
                        impl,
                        updatedChanged,
                    )
                }
            }

            6 -> {


                val impl = p1 as ComposerImpl
                p2 as Int
                AnchoredGroupPath.updateChangedFlags(value or 1).let { updatedChanged ->
                    PersonPhoto(
                        second as HouseholdPerson,
                        first as String,
                        third as (VisitFormResult, HouseholdTap, HouseholdPerson) -> Unit,
                        impl,
                        updatedChanged,
                    )
                }
            }

            7 -> {


                val impl = p1 as ComposerImpl
                p2 as Int
                AnchoredGroupPath.updateChangedFlags(value or 1).let { updatedChanged ->
                    MoreReportPhotos(
                        first as DutyUiState,
                        second as IncidentPhotoActions,
                        third as () -> Unit,
                        impl,
                        updatedChanged,
                    )
                }
            }

            8 -> {


                val impl = p1 as ComposerImpl
                p2 as Int
                // The ColumnScope receiver travels as first, so the caller must capture the scope
                // together with the PostOrder and SyncStage; branch 12 follows the same pattern.
                AnchoredGroupPath.updateChangedFlags(value or 1).let { updatedChanged ->
                    CurrentConsigna(
                        first as ColumnScope,
                        second as PostOrder,
                        third as SyncStage,
                        impl,
                        updatedChanged,
                    )
                }
            }

            9 -> {


                val impl = p1 as ComposerImpl
                p2 as Int
                // second must be the DefaultIoScheduler instance, since any other dispatcher fails
                // the cast.
                AnchoredGroupPath.updateChangedFlags(value or 1).let { updatedChanged ->
                    AyudaSheet(
                        first as AyudaStore,
                        second as DefaultIoScheduler,
                        third as () -> Unit,
                        impl,
                        updatedChanged,
                    )
                }
            }

            10 -> {


                val impl = p1 as ComposerImpl
                p2 as Int
                // The fixed flags 3463 are used here, and value is passed as Notice's second
                // argument, between the string and the Tone.
                AnchoredGroupPath.updateChangedFlags(3463).let { updatedChanged ->
                    Notice(
                        first as String,
                        value,
                        second as Tone,
                        third as String,
                        impl,
                        updatedChanged,
                    )
                }
            }

            11 -> {


                val impl = p1 as ComposerImpl
                p2 as Int
                // The two callbacks are told apart only by position: second takes the
                // CapturedPhoto and third takes a Uri.
                AnchoredGroupPath.updateChangedFlags(value or 1).let { updatedChanged ->
                    DeliveryPhoto(
                        first as CapturedPhoto,
                        second as (CapturedPhoto) -> Unit,
                        third as (Uri) -> Unit,
                        impl,
                        updatedChanged,
                    )
                }
            }

            12 -> {


                val impl = p1 as ComposerImpl
                p2 as Int
                AnchoredGroupPath.updateChangedFlags(value or 1).let { updatedChanged ->
                    ExitQueuedRoute(
                        first as ColumnScope,
                        second as DutyUiState,
                        third as () -> Unit,
                        impl,
                        updatedChanged,
                    )
                }
            }

            13 -> {


                val impl = p1 as ComposerImpl
                p2 as Int
                // AddAction takes its arguments in a different order from the other targets: value
                // first, then the fixed flags 391, then the composer, then the two strings and the
                // callback.
                AnchoredGroupPath.updateChangedFlags(391).let { updatedChanged ->
                    AddAction(
                        value, updatedChanged, impl,
                        first as String,
                        second as String,
                        third as () -> Unit,
                    )
                }
            }

            14 -> {


                val impl = p1 as ComposerImpl
                p2 as Int
                // third must be exactly a VisitFormLambda44 instance, not just any function, or
                // the cast throws.
                AnchoredGroupPath.updateChangedFlags(value or 1).let { updatedChanged ->
                    EditAction(
                        first as String,
                        second as String,
                        third as VisitFormLambda44,
                        impl,
                        updatedChanged,
                    )
                }
            }

            15 -> {


                val impl = p1 as ComposerImpl
                p2 as Int
                // third carries the OffsetDateTime here, while ShiftCorner below reads it from
                // second.
                AnchoredGroupPath.updateChangedFlags(value or 1).let { updatedChanged ->
                    RoundHeading(
                        first as DutyUiState,
                        second as PatrolProgress,
                        third as OffsetDateTime,
                        impl,
                        updatedChanged,
                    )
                }
            }

            else -> {


                val impl = p1 as ComposerImpl
                p2 as Int
                // This branch is reached for classId 16 and for any other id outside 0 to 15,
                // including negative ones.
                AnchoredGroupPath.updateChangedFlags(value or 1).let { updatedChanged ->
                    ShiftCorner(first as DutyUiState, second as OffsetDateTime, third as Modifier, impl, updatedChanged)
                }
            }
        }
    }
}
