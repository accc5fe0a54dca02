/*
 * Holds the media states that count as settled: stored, linked and attention.
 */
package com.ralbedor.guard.n1.outbox;

import java.util.Set;

import kotlin.collections.ArraysKt;

public abstract class MediaAttach {

    public static final Set<String> SETTLED = ArraysKt.toSet(
            new String[]{"stored", "linked", "attention"});
}
