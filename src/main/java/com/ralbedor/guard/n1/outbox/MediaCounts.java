/*
 * Value holding two counts, unattached and rejected media, that is compared, hashed and printed by
 * both fields.
 */
package com.ralbedor.guard.n1.outbox;

public final class MediaCounts {
    public MediaCounts(final int unattached, final int rejected) {
        this.unattached = unattached;
        this.rejected = rejected;
    }

    @Override
    public final boolean equals(final Object o) {
        MediaCounts mediaCounts;
        if (this == o) {
            return true;
        } else if (!(o instanceof MediaCounts)) {
            return false;
        } else {
            mediaCounts = (MediaCounts) o;
            // Equal only when both counts match, so MediaCounts(2, 0) differs from MediaCounts(0,
            // 2).
            return this.unattached == mediaCounts.unattached && this.rejected == mediaCounts.rejected;
        }
    }

    @Override
    public final int hashCode() {
        // For unattached 2 and rejected 1 this gives 2 * 31 + 1 = 63.
        return Integer.hashCode(this.rejected) + Integer.hashCode(this.unattached) * 31;
    }

    @Override
    public final String toString() {
        return "MediaCounts(unattached=" + this.unattached + ", rejected=" + this.rejected + ")";
    }

    public final int unattached;

    public final int rejected;
}
