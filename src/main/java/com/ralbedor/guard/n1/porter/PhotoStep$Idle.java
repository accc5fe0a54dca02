/*
 * The single idle step, shared through INSTANCE.
 */
package com.ralbedor.guard.n1.porter;

public final class PhotoStep$Idle implements PhotoStep {
    public static final PhotoStep$Idle INSTANCE = new PhotoStep$Idle();

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PhotoStep$Idle)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // A fixed hash is enough, because every Idle instance is equal.
        return 1388683841;
    }

    @Override
    public String toString() {
        return "Idle";
    }
}
