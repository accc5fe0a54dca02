package com.ralbedor.guard.n1.ui;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.NeverEqualPolicy;
import androidx.compose.runtime.ParcelableSnapshotMutableState;

/** Hoisted state for the SOS overlay; holds null while the overlay is not open. */
public final class SosHandle {
    public final ParcelableSnapshotMutableState open$delegate;

    public SosHandle() {
        // Under the never-equal policy, writing the same value again still counts as a change and
        // notifies readers.
        this.open$delegate = AnchoredGroupPath.mutableStateOf(null, NeverEqualPolicy.INSTANCE$3);
    }
}
