/*
 * Shared stream of push events for the whole process: emitters write to the internal mutable flow
 * and collectors read its read-only view.
 */
package com.ralbedor.guard.n1.push

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object PushEvents {
    /**
     * Eight extra buffer slots let emits go ahead while collectors are slow; with no replay, an
     * event emitted while no one is collecting is lost.
     */
    internal val _events = MutableSharedFlow<GuardPushEvent>(extraBufferCapacity = 8)
    val events = _events.asSharedFlow()
}
