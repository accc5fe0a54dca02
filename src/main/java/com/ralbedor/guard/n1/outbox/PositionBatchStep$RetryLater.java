/*
 * Position batch outcome with no fields, shared through the single INSTANCE. Because equals
 * accepts any RetryLater, comparing against INSTANCE also works for separately created objects.
 */
package com.ralbedor.guard.n1.outbox;

public final class PositionBatchStep$RetryLater implements PositionBatchStep {
    public static final PositionBatchStep$RetryLater INSTANCE;

    static {
        INSTANCE = new PositionBatchStep$RetryLater();
    }

    @Override
    public final boolean equals(Object o) {
        boolean bl;
        if (this != o) {
            bl = o instanceof PositionBatchStep$RetryLater ? true : false;
        } else {
            bl = true;
        }
        return bl;
    }

    @Override
    public final int hashCode() {
        // The hash is fixed, so it stays consistent with equals across all instances.
        return -2049857341;
    }

    @Override
    public final String toString() {
        return "RetryLater";
    }
}
