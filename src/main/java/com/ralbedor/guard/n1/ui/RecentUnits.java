package com.ralbedor.guard.n1.ui;

import androidx.compose.runtime.snapshots.SnapshotStateList;

/**
 * The list is static, so one list is shared across the whole process.
 */
public abstract class RecentUnits {
  /**
   * Ids held in Compose snapshot state, so readers recompose when it changes.
   */
  public static final SnapshotStateList ids = new SnapshotStateList();
}
