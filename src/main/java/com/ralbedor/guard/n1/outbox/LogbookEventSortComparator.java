package com.ralbedor.guard.n1.outbox;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt___ComparisonsJvmKt;

/** Orders outbox items by creation time; the kind picks which item type is compared. */
public final class LogbookEventSortComparator implements Comparator {
    public final int kind;

    public LogbookEventSortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object first, Object second) {
        // Sorts ascending by createdAtEpochMs, oldest first; kinds 0, 2 and 3 all compare
        // MediaOutboxEntity the same way.
        switch (kind) {
            case 0:
                // A wrong item type for the kind throws ClassCastException rather than being
                // ordered, so one list must hold one type.
                return ComparisonsKt___ComparisonsJvmKt.compareValues(((MediaOutboxEntity) first).createdAtEpochMs,
                        ((MediaOutboxEntity) second).createdAtEpochMs);
            case 1:
                return ComparisonsKt___ComparisonsJvmKt.compareValues(((LogbookEventItem) first).createdAtEpochMs,
                        ((LogbookEventItem) second).createdAtEpochMs);
            case 2:
                return ComparisonsKt___ComparisonsJvmKt.compareValues(((MediaOutboxEntity) first).createdAtEpochMs,
                        ((MediaOutboxEntity) second).createdAtEpochMs);
            case 3:
                return ComparisonsKt___ComparisonsJvmKt.compareValues(((MediaOutboxEntity) first).createdAtEpochMs,
                        ((MediaOutboxEntity) second).createdAtEpochMs);
            case 4:
                return ComparisonsKt___ComparisonsJvmKt.compareValues(((PostOrderAckOutboxItem) first).createdAtEpochMs,
                        ((PostOrderAckOutboxItem) second).createdAtEpochMs);
            case 5:
                return ComparisonsKt___ComparisonsJvmKt.compareValues(((ResidentRequestItem) first).createdAtEpochMs,
                        ((ResidentRequestItem) second).createdAtEpochMs);
            default:
                // Every kind outside 0 to 5, negatives included, falls here and treats items as
                // TaskOutboxItem.
                return ComparisonsKt___ComparisonsJvmKt.compareValues(((TaskOutboxItem) first).createdAtEpochMs,
                        ((TaskOutboxItem) second).createdAtEpochMs);
        }
    }
}
