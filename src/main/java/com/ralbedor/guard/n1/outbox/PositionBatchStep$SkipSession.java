/*
 * Position batch outcome with no fields, reached through the single INSTANCE. Equals accepts any
 * SkipSession, and the fixed hash matches that, so any instance works as a map key or set member.
 */
package com.ralbedor.guard.n1.outbox;

public final class PositionBatchStep$SkipSession implements PositionBatchStep {
    public static final PositionBatchStep$SkipSession INSTANCE;

    static {
        INSTANCE = new PositionBatchStep$SkipSession();
    }

    @Override
    public final boolean equals(Object o) {
        boolean bl;
        if (this != o) {
            bl = o instanceof PositionBatchStep$SkipSession ? true : false;
        } else {
            bl = true;
        }
        return bl;
    }

    @Override
    public final int hashCode() {
        return -1513666568;
    }

    @Override
    public final String toString() {
        return "SkipSession";
    }
}
