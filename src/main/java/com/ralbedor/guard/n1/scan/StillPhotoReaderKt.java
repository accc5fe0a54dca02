/*
 * Defines a static composition local for the still-photo reader and exposes it through a getter.
 * Its default factory is a Heartbeat$$ExternalSyntheticLambda0 built with the argument 9.
 */
package com.ralbedor.guard.n1.scan;

import androidx.compose.runtime.StaticProvidableCompositionLocal;

import com.ralbedor.guard.n1.sync.Heartbeat$$ExternalSyntheticLambda0;

public abstract class StillPhotoReaderKt {
    public static final StaticProvidableCompositionLocal LocalStillPhotoReader;

    static {
        Heartbeat$$ExternalSyntheticLambda0 heartbeatLambda = new Heartbeat$$ExternalSyntheticLambda0(9);
        // A static local does not track its readers, so providing a new value recomposes the whole
        // provided subtree.
        LocalStillPhotoReader = new StaticProvidableCompositionLocal(heartbeatLambda);
    }

    public static final StaticProvidableCompositionLocal getLocalStillPhotoReader() {
        return LocalStillPhotoReader;
    }
}
