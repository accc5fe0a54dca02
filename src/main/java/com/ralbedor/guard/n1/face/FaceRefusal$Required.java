package com.ralbedor.guard.n1.face;

public final class FaceRefusal$Required implements FaceRefusal {
    public static final FaceRefusal$Required INSTANCE = new FaceRefusal$Required();

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof FaceRefusal$Required;
    }

    @Override
    public final int hashCode() {
        return -413722244;
    }

    @Override
    public final String toString() {
        return "Required";
    }
}
