/*
 * Value type for an SOS confirmation outcome that is still waiting to be confirmed. It carries the
 * deadline as epoch milliseconds, and equality, hashing and text all depend on that one field.
 */
package com.ralbedor.guard.n1.incident;

import com.google.android.gms.internal.mlkit_vision_common.zzja;

/** Confirmation is still needed, until the given deadline. */
public final class SosConfirmationDecision$ConfirmationRequired extends zzja {
    /**
     * Wall-clock milliseconds since the epoch by which confirmation is needed.
     */
    public final long deadlineEpochMs;

    public SosConfirmationDecision$ConfirmationRequired(long deadlineEpochMs) {
        this.deadlineEpochMs = deadlineEpochMs;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SosConfirmationDecision$ConfirmationRequired)) {
            return false;
        }
        // Two instances are equal exactly when their deadlines match, so a decision recomputed
        // with the same deadline compares equal.
        return deadlineEpochMs == ((SosConfirmationDecision$ConfirmationRequired) other).deadlineEpochMs;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(deadlineEpochMs);
    }

    @Override
    public final String toString() {
        return "ConfirmationRequired(deadlineEpochMs=" + deadlineEpochMs + ")";
    }
}
