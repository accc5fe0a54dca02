package com.ralbedor.guard.n1.face;

public final class FaceRefusal$NotEnrolled implements FaceRefusal {
    public static final FaceRefusal$NotEnrolled INSTANCE = new FaceRefusal$NotEnrolled();

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof FaceRefusal$NotEnrolled;
    }

    @Override
    public final int hashCode() {
        return -741310277;
    }

    @Override
    public final String toString() {
        return "NotEnrolled";
    }
}
