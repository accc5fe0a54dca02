package com.ralbedor.guard.n1.ui.simple;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.NeverEqualPolicy;
import androidx.compose.runtime.ParcelableSnapshotMutableState;

import java.util.List;

import kotlin.collections.EmptyList;

/** Holds the dock's current owner, its actions and whether it is compact. */
public final class DockHost {
    public final ParcelableSnapshotMutableState actions$delegate;
    public final ParcelableSnapshotMutableState compact$delegate;

    public Object owner;

    /** The latest offered actions, kept as a plain field outside snapshot state. */
    public List latest;

    public DockHost() {
        EmptyList empty = EmptyList.INSTANCE;
        // SameDock decides when a new actions list counts as a change.
        this.actions$delegate = AnchoredGroupPath.mutableStateOf(empty, SameDock.INSTANCE);
        // Never-equal policy means setting compact to the same value again still notifies readers.
        this.compact$delegate = AnchoredGroupPath.mutableStateOf(Boolean.FALSE, NeverEqualPolicy.INSTANCE$3);
        // latest starts as the same empty list that actions holds.
        this.latest = empty;
    }
}
