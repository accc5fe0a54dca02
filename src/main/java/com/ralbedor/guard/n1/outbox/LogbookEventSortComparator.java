/*
 * Sorts outbox records oldest first by creation time in epoch milliseconds, and one comparator
 * class serves several record types. The kind passed to the constructor decides which type both
 * arguments are cast to. A comparator must therefore only sort lists of the matching type, or
 * compare throws ClassCastException.
 */
package com.ralbedor.guard.n1.outbox;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/** Orders outbox items by creation time; the kind picks which item type is compared. */
public final class LogbookEventSortComparator implements Comparator {
    /**
     * Kinds 0, 2 and 3 compare MediaOutboxEntity, 1 compares LogbookEventItem, 4
     * PostOrderAckOutboxItem and 5 ResidentRequestItem; any other value falls through to
     * TaskOutboxItem.
     */
    public final int kind;

    public LogbookEventSortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (kind) {
            case 0:
                // compareValues delegates to compareTo, so a timestamp of 1000 against 2000 gives
                // a negative result and puts the first item earlier.
                return ComparisonsKt.compareValues(((MediaOutboxEntity) first).getCreatedAtEpochMs(),
                        ((MediaOutboxEntity) second).getCreatedAtEpochMs());
            case 1:
                return ComparisonsKt.compareValues(((LogbookEventItem) first).getCreatedAtEpochMs(),
                        ((LogbookEventItem) second).getCreatedAtEpochMs());
            case 2:
                return ComparisonsKt.compareValues(((MediaOutboxEntity) first).getCreatedAtEpochMs(),
                        ((MediaOutboxEntity) second).getCreatedAtEpochMs());
            case 3:
                return ComparisonsKt.compareValues(((MediaOutboxEntity) first).getCreatedAtEpochMs(),
                        ((MediaOutboxEntity) second).getCreatedAtEpochMs());
            case 4:
                return ComparisonsKt.compareValues(((PostOrderAckOutboxItem) first).getCreatedAtEpochMs(),
                        ((PostOrderAckOutboxItem) second).getCreatedAtEpochMs());
            case 5:
                return ComparisonsKt.compareValues(((ResidentRequestItem) first).getCreatedAtEpochMs(),
                        ((ResidentRequestItem) second).getCreatedAtEpochMs());
            default:
                return ComparisonsKt.compareValues(((TaskOutboxItem) first).getCreatedAtEpochMs(),
                        ((TaskOutboxItem) second).getCreatedAtEpochMs());
        }
    }
}
