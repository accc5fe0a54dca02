package com.ralbedor.guard.n1.face;

public final class FaceRefusal$Replay implements FaceRefusal {
    public static final FaceRefusal$Replay INSTANCE = new FaceRefusal$Replay();

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof FaceRefusal$Replay;
    }

    @Override
    public final int hashCode() {
        return 209586436;
    }

    @Override
    public final String toString() {
        return "Replay";
    }
}
