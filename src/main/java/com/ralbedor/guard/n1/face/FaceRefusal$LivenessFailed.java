package com.ralbedor.guard.n1.face;

import androidx.activity.BackEventCompat$$ExternalSyntheticOutline0;

public final class FaceRefusal$LivenessFailed implements FaceRefusal {
    public final int attemptsLeft;

    public FaceRefusal$LivenessFailed(int attemptsLeft) {
        this.attemptsLeft = attemptsLeft;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return (o instanceof FaceRefusal$LivenessFailed) && this.attemptsLeft == ((FaceRefusal$LivenessFailed) o).attemptsLeft;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.attemptsLeft);
    }

    @Override
    public final String toString() {
        return BackEventCompat$$ExternalSyntheticOutline0.m(new StringBuilder("LivenessFailed(attemptsLeft="), this.attemptsLeft, ")");
    }
}
