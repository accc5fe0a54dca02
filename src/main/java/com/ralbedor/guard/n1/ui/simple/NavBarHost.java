package com.ralbedor.guard.n1.ui.simple;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ParcelableSnapshotMutableIntState;

/** Hoisted nav bar state: the number of keypads currently mounted. */
public final class NavBarHost {
    /**
     * Count starts at 0. An int state holds it without boxing.
     */
    public final ParcelableSnapshotMutableIntState keypads$delegate = AnchoredGroupPath.mutableIntStateOf(0);
}
