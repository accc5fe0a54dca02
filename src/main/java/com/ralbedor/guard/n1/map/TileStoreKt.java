package com.ralbedor.guard.n1.map;

import androidx.compose.runtime.StaticProvidableCompositionLocal;

import kotlin.jvm.functions.Function0;

public abstract class TileStoreKt {
    /** Defaults to a loader that has no tiles. */
    public static final StaticProvidableCompositionLocal LocalTileLoader;

    static {
        // Without a provider, every tile reads as unavailable.
        Function0<TileLoader> defaultLoader = () -> NoTiles.INSTANCE;
        LocalTileLoader = new StaticProvidableCompositionLocal(defaultLoader);
    }
}
