package com.ralbedor.guard.n1.face;

public final class FaceRefusal$Exhausted implements FaceRefusal {
    public static final FaceRefusal$Exhausted INSTANCE = new FaceRefusal$Exhausted();

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof FaceRefusal$Exhausted;
    }

    @Override
    public final int hashCode() {
        return 876186892;
    }

    @Override
    public final String toString() {
        return "Exhausted";
    }
}
