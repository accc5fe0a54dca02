package com.ralbedor.guard.n1.face;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class PointXComparator implements Comparator {
    public final int $kind;

    public PointXComparator(int i) {
        this.$kind = i;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.$kind) {
            case 0:
                return ComparisonsKt.compareValues(((Point) obj).x, ((Point) obj2).x);
            default:
                return ComparisonsKt.compareValues(((Point) obj).x, ((Point) obj2).x);
        }
    }
}
