/*
 * One outcome of a position batch step. It has no fields, so equality reduces to a type check, and
 * every instance hashes and prints the same.
 */
package com.ralbedor.guard.n1.outbox;

public final class PositionBatchStep$Refused implements PositionBatchStep {
    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (!(o instanceof PositionBatchStep$Refused)) {
                return false;
            }
            ((PositionBatchStep$Refused) o).getClass();
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return -132809475;
    }

    @Override
    public final String toString() {
        return "Refused(reason=http_400)";
    }
}
