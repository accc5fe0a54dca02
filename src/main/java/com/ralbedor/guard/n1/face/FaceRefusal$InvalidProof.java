package com.ralbedor.guard.n1.face;

public final class FaceRefusal$InvalidProof implements FaceRefusal {
    public static final FaceRefusal$InvalidProof INSTANCE = new FaceRefusal$InvalidProof();

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof FaceRefusal$InvalidProof;
    }

    @Override
    public final int hashCode() {
        return 1254768874;
    }

    @Override
    public final String toString() {
        return "InvalidProof";
    }
}
