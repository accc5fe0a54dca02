package com.ralbedor.guard.n1.outbox;

import kotlin.collections.EmptySet;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.StateFlowImpl;

public abstract class RoundCloses {
    public static final StateFlowImpl ids;
    public static final StateFlowImpl confirmed;

    static {
        // ids and confirmed are one flow, starting empty; writing either changes both.
        StateFlowImpl value = (StateFlowImpl) FlowKt.MutableStateFlow(EmptySet.INSTANCE);
        ids = value;
        confirmed = value;
    }
}
