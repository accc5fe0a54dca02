/*
 * Position batch outcome with no fields, exposed as INSTANCE. Equality is a type check, and the
 * constant hash keeps hashing consistent with it across instances.
 */
package com.ralbedor.guard.n1.outbox;

public final class PositionBatchStep$WaitForLogin implements PositionBatchStep {
    public static final PositionBatchStep$WaitForLogin INSTANCE;

    static {
        INSTANCE = new PositionBatchStep$WaitForLogin();
    }

    @Override
    public final boolean equals(Object o) {
        boolean bl;
        if (this != o) {
            bl = o instanceof PositionBatchStep$WaitForLogin ? true : false;
        } else {
            bl = true;
        }
        return bl;
    }

    @Override
    public final int hashCode() {
        return 2025997556;
    }

    @Override
    public final String toString() {
        // The text is fixed, so logs show only the outcome name.
        return "WaitForLogin";
    }
}
