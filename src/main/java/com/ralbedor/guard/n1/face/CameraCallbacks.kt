/*
 * Posts analyzer results onto a given executor and picks by kind how to apply them to the shared
 * state.
 */
package com.ralbedor.guard.n1.face

import androidx.compose.runtime.MutableState
import java.util.concurrent.Executor

/** Hands analyzer results (guide text or a captured proof) over to [executor]. */
internal class CameraCallbacks(
    private val executor: Executor,
    private val state: MutableState<Any?>,
    private val kind: Int,
) : (Any) -> Unit {
    override fun invoke(
        result: Any,
    ) {
        // Kind 0 stores the result as guide text, and any other kind passes it as a proof to the
        // callback held in state. A result of the wrong type throws ClassCastException on the
        // calling thread before anything is posted.
        when (kind) {
            0 -> {
                val text = result as String
                executor.execute { state.value = text }
            }
            else -> {
                val proof = result as FaceProof
                @Suppress("UNCHECKED_CAST")
                executor.execute { (state.value as (FaceProof) -> Unit)(proof) }
            }
        }
    }
}
