/*
 * A single-argument callback that takes a captured JPEG and hands it to NewVisitForm$readPhoto,
 * together with the visit form's captured scope, states, values and functions. classId decides
 * only which PhotoTarget is passed, so the two branches differ in that one argument and nothing
 * else.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.MutableState
import com.ralbedor.guard.n1.porter.PhotoTarget
import com.ralbedor.guard.n1.porter.VisitKind
import kotlinx.coroutines.CoroutineScope

/**
 * Every constructor value except classId is passed to the read call unchanged and in the same
 * order, so adding or reordering a field means editing both branches.
 */
class VisitFormLambda33(
    private val scope: CoroutineScope,
    @JvmField val `$filePath`: MutableState<Any?>,
    @JvmField val `$file`: MutableState<Any?>,
    @JvmField val `$companyId`: MutableState<Any?>,
    @JvmField val `$insideNow`: Function3<*, *, *, *>,
    @JvmField val `$desc`: MutableState<Any?>,
    @JvmField val `$classification`: MutableState<Any?>,
    @JvmField val `$label`: MutableState<Any?>,
    @JvmField val `$vehicle`: MutableState<Any?>,
    @JvmField val `$accessCode`: String,
    @JvmField val `$kind`: VisitKind,
    @JvmField val `$said`: MutableState<Any?>,
    @JvmField val `$plate`: MutableState<Any?>,
    @JvmField val `$docNumber`: MutableState<Any?>,
    @JvmField val `$docPhoto`: MutableState<Any?>,
    @JvmField val `$docName`: MutableState<Any?>,
    @JvmField val `$docVerifiedName`: MutableState<Any?>,
    @JvmField val `$petCare`: MutableState<Any?>,
    @JvmField val `$amount`: MutableState<Any?>,
    @JvmField val `$shift`: MutableState<Any?>,
    @JvmField val `$dateText`: MutableState<Any?>,
    @JvmField val `$time`: MutableState<Any?>,
    @JvmField val `$reading`: MutableState<Any?>,
    @JvmField val `$extraState`: MutableState<Any?>,
    @JvmField val `$photoState`: MutableState<Any?>,
    @JvmField val `$expectedStay`: Boolean,
    @JvmField val `$config`: MutableState<Any?>,
    @JvmField val `$searchHit`: MutableState<Any?>,
    private val classId: Int,
) : (Any?) -> Unit {

    /**
     * Each delivered result makes its own read call, so two results give two reads.
     */
    override fun invoke(result: Any?) {
        // The result must be a ByteArray; any other value, including null, makes this cast throw
        // before either branch runs.
        val jpeg = result as ByteArray
        // classId 0 reads the photo with PhotoTarget.IdCard, and every other id, not just 1, uses
        // PhotoTarget.Plate.
        when (classId) {
            0 -> `NewVisitForm$readPhoto`(
                scope,
                `$filePath`,
                `$file`,
                `$companyId`,
                `$insideNow`,
                `$desc`,
                `$classification`,
                `$label`,
                `$vehicle`,
                `$accessCode`,
                `$kind`,
                `$said`,
                `$plate`,
                `$docNumber`,
                `$docPhoto`,
                `$docName`,
                `$docVerifiedName`,
                `$petCare`,
                `$amount`,
                `$shift`,
                `$dateText`,
                `$time`,
                `$reading`,
                `$extraState`,
                `$photoState`,
                `$expectedStay`,
                `$config`,
                `$searchHit`,
                PhotoTarget.IdCard,
                jpeg,
            )
            else -> `NewVisitForm$readPhoto`(
                scope,
                `$filePath`,
                `$file`,
                `$companyId`,
                `$insideNow`,
                `$desc`,
                `$classification`,
                `$label`,
                `$vehicle`,
                `$accessCode`,
                `$kind`,
                `$said`,
                `$plate`,
                `$docNumber`,
                `$docPhoto`,
                `$docName`,
                `$docVerifiedName`,
                `$petCare`,
                `$amount`,
                `$shift`,
                `$dateText`,
                `$time`,
                `$reading`,
                `$extraState`,
                `$photoState`,
                `$expectedStay`,
                `$config`,
                `$searchHit`,
                PhotoTarget.Plate,
                jpeg,
            )
        }
    }
}
