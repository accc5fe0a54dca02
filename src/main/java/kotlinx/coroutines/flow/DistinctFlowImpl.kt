/*
 * Drops each value that areEquivalent judges equal to the last one passed on, and always lets the
 * first value through. Every collect call builds a fresh holder that starts at NULL, so separate
 * collections never share state.
 */
package kotlinx.coroutines.flow

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.internal.NULL

internal class DistinctFlowImpl<T : Any>(
    @JvmField val upstream: Flow<T>,
    @JvmField val areEquivalent: (Any?, Any?) -> Boolean
) : Flow<T> {
    
    override suspend fun collect(collector: FlowCollector<T>) {
        val previousKey = Ref.ObjectRef<Any?>().apply { element = NULL }
        upstream.collect(`DistinctFlowImpl$collect$2`(this, previousKey, collector))
    }
}
