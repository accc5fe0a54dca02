package com.ralbedor.guard.n1.face;

public final class FaceRefusal$Unavailable implements FaceRefusal {
    public static final FaceRefusal$Unavailable INSTANCE = new FaceRefusal$Unavailable();

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof FaceRefusal$Unavailable;
    }

    @Override
    public final int hashCode() {
        return 328286547;
    }

    @Override
    public final String toString() {
        return "Unavailable";
    }
}
