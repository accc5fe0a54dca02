package com.ralbedor.guard.n1.ui;

import com.ralbedor.guard.n1.api.DispatchDto;
import com.ralbedor.guard.n1.api.GuardRoundDto;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt___ComparisonsJvmKt;

/**
 * Id 0 orders rounds by scheduled time; other ids put dispatches that carry an
 * incident before those that do not.
 */
public final class MyRoundsComparator implements Comparator {
  public final /* synthetic */ int $r8$classId;
  public /* synthetic */ MyRoundsComparator(int i) {
    this.$r8$classId = i;
  }
  public final int compare(Object obj, Object obj2) {
    switch (this.$r8$classId) {
      case 0:
        // compareValues sorts by scheduledAt ascending, and a null time sorts before any non-null
        // time.
        return ComparisonsKt___ComparisonsJvmKt.compareValues(((GuardRoundDto) obj).scheduledAt, ((GuardRoundDto) obj2).scheduledAt);
      default:
        // The arguments are swapped, so true sorts before false and incident dispatches come
        // first. Two dispatches with the same flag compare as 0.
        return ComparisonsKt___ComparisonsJvmKt.compareValues(((DispatchDto) obj2).incidentId != null, ((DispatchDto) obj).incidentId != null);
    }
  }
}
