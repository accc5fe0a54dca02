/*
 * A photo step holding the target being read and the ticket that its result must match.
 */
package com.ralbedor.guard.n1.porter;

public final class PhotoStep$Reading implements PhotoStep {
    public final PhotoTarget target;
    public final int ticket;

    public PhotoStep$Reading(PhotoTarget target, int ticket) {
        this.target = target;
        this.ticket = ticket;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PhotoStep$Reading)) return false;
        PhotoStep$Reading that = (PhotoStep$Reading) other;
        // The target is compared by identity with ==, not by equals.
        return target == that.target && ticket == that.ticket;
    }

    @Override
    public int hashCode() {
        // A null target would throw here. The ticket is folded in with the usual 31 multiplier.
        int result = target.hashCode();
        result = 31 * result + ticket;
        return result;
    }

    @Override
    public String toString() {
        return "Reading(target=" + target + ", ticket=" + ticket + ")";
    }
}
