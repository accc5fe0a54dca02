/*
 * Immutable value that pairs the media ids chosen for attachment with counts of dropped and late
 * items and an uploading flag. Equality, hashing and the text form all cover these four fields.
 */
package com.ralbedor.guard.n1.outbox;

import java.util.ArrayList;

public final class MediaAttachDecision {
    public MediaAttachDecision(final ArrayList<String> mediaIds, final int dropped, final int late, final boolean uploading) {
        this.mediaIds = mediaIds;
        this.dropped = dropped;
        this.late = late;
        this.uploading = uploading;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this != o) {
            if (o instanceof MediaAttachDecision) {
                final MediaAttachDecision mediaAttachDecision = (MediaAttachDecision) o;
                // Two decisions are equal only when the id lists hold the same ids in the same
                // order and all three scalar fields match.
                if (this.mediaIds.equals(mediaAttachDecision.mediaIds) && this.dropped == mediaAttachDecision.dropped && this.late == mediaAttachDecision.late && this.uploading == mediaAttachDecision.uploading) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order with multiplier 31, so reordering fields changes
        // hash values but leaves equality unchanged.
        return Boolean.hashCode(this.uploading) + (Integer.hashCode(this.late) + (Integer.hashCode(this.dropped) + this.mediaIds.hashCode() * 31) * 31) * 31;
    }

    @Override
    public final String toString() {
        return "MediaAttachDecision(mediaIds=" + this.mediaIds + ", dropped=" + this.dropped + ", late=" + this.late + ", uploading=" + this.uploading + ")";
    }

    public final ArrayList mediaIds;

    public final int dropped;

    public final int late;

    public final boolean uploading;
}
