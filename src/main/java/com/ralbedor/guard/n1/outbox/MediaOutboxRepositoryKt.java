/*
 * Shared set of media states treated as still in transit: saved, registered, uploading and
 * uploaded.
 */
package com.ralbedor.guard.n1.outbox;

import java.util.Set;

import kotlin.collections.ArraysKt;

public abstract class MediaOutboxRepositoryKt {
    static {
        TRAVELLING = ArraysKt.toSet(new String[]{"saved", "registered", "uploading", "uploaded"});
    }

    public static final Set TRAVELLING;
}
