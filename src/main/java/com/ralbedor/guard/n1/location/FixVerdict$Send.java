/*
 * Verdict that a location fix is to be sent, tagged with its quality. Equality compares the
 * quality by reference, and hashCode delegates to it.
 */
package com.ralbedor.guard.n1.location;

public final class FixVerdict$Send {
    /**
     * Quality grade attached to the sent fix, set once in the constructor.
     */
    public final FixQuality quality;

    public FixVerdict$Send(FixQuality quality) {
        this.quality = quality;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FixVerdict$Send)) {
            return false;
        }
        return quality == ((FixVerdict$Send) other).quality;
    }

    @Override
    public final int hashCode() {
        return quality.hashCode();
    }

    @Override
    public final String toString() {
        return "Send(quality=" + quality + ")";
    }
}
