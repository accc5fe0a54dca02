package com.ralbedor.guard.n1.face;

import java.time.Instant;

public final class FaceEnroll {
    public final Instant acceptedAt;

    public FaceEnroll(Instant acceptedAt) {
        this.acceptedAt = acceptedAt;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof FaceEnroll) {
                FaceEnroll enroll = (FaceEnroll) o;
                enroll.getClass();
                if (acceptedAt.equals(enroll.acceptedAt)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return acceptedAt.hashCode() + 1039524279;
    }

    @Override
    public final String toString() {
        return "FaceEnroll(consentVersion=rostro-borrador-2026-10-20, acceptedAt=" + acceptedAt + ")";
    }
}
