package com.ralbedor.guard.n1.map;

import kotlin.coroutines.Continuation;

/**
 * A loader that never has a tile.
 */
public final class NoTiles implements TileLoader {
    public static final NoTiles INSTANCE = new NoTiles();

    @Override
    public final Object load(String url, Continuation $completion) {
        // Returns at once without suspending, so callers always get no tile.
        return null;
    }
}
