/*
 * Position batch outcome with no fields, shared through INSTANCE. Any two Split objects are equal,
 * hash to the same fixed value and print as "Split".
 */
package com.ralbedor.guard.n1.outbox;

public final class PositionBatchStep$Split implements PositionBatchStep {
    public static final PositionBatchStep$Split INSTANCE;

    static {
        // Created eagerly when the class loads.
        INSTANCE = new PositionBatchStep$Split();
    }

    @Override
    public final boolean equals(Object o) {
        boolean bl;
        if (this != o) {
            bl = o instanceof PositionBatchStep$Split ? true : false;
        } else {
            bl = true;
        }
        return bl;
    }

    @Override
    public final int hashCode() {
        return -1412872261;
    }

    @Override
    public final String toString() {
        return "Split";
    }
}
