package com.ralbedor.guard.n1.outbox;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.StateFlowImpl;

public final class PendingClockOutDrain {
    public static final PendingClockOutDrain INSTANCE;
    public static final StateFlowImpl confirmed;
    public static final StateFlowImpl closedSessionId;

    static {
        INSTANCE = new PendingClockOutDrain();
        // Both fields share this one flow starting at null, so setting either updates the other.
        final StateFlowImpl value = (StateFlowImpl) FlowKt.MutableStateFlow(null);
        confirmed = value;
        closedSessionId = value;
    }
}
