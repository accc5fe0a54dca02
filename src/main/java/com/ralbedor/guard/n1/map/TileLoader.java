package com.ralbedor.guard.n1.map;

import kotlin.coroutines.Continuation;

/**
 * Where the tile bytes come from.
 *
 * null means "not available".
 */
public interface TileLoader {
    /**
     * Suspends. The result may come back directly or later through $completion.
     */
    Object load(String url, Continuation $completion);
}
