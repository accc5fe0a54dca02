/*
 * Verdict that a location fix is discarded, holding the reason. Two verdicts are equal when their
 * reasons are the same reference.
 */
package com.ralbedor.guard.n1.location;

public final class FixVerdict$Drop {
    /**
     * Why the fix is dropped; the constructor stores it as given.
     */
    public final FixDropReason reason;

    public FixVerdict$Drop(FixDropReason reason) {
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FixVerdict$Drop)) {
            return false;
        }
        return reason == ((FixVerdict$Drop) other).reason;
    }

    @Override
    public final int hashCode() {
        return reason.hashCode();
    }

    @Override
    public final String toString() {
        return "Drop(reason=" + reason + ")";
    }
}
