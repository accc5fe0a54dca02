/*
 * Position batch outcome that holds the sent items and a map of rejected entries; equality,
 * hashing and the text form use both.
 */
package com.ralbedor.guard.n1.outbox;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class PositionBatchStep$Settled implements PositionBatchStep {
    /**
     * Stores the given list and map exactly as passed, without copying them, so later changes made
     * by the caller show through this object.
     */
    public PositionBatchStep$Settled(final ArrayList sent, final LinkedHashMap rejected) {
        super();
        this.sent = sent;
        this.rejected = rejected;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this != o) {
            if (o instanceof PositionBatchStep$Settled) {
                final PositionBatchStep$Settled settled = (PositionBatchStep$Settled) o;
                if (this.sent.equals(settled.sent)) {
                    if (this.rejected.equals(settled.rejected)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // An empty sent list and an empty map give 1 * 31 + 0 = 31, because an empty ArrayList
        // hashes to 1 and an empty map hashes to 0.
        return this.rejected.hashCode() + (this.sent.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Settled(sent=" + this.sent + ", rejected=" + this.rejected + ")";
    }

    public final ArrayList sent;

    public final LinkedHashMap rejected;
}
