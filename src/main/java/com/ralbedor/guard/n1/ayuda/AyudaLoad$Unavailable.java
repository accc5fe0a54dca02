/*
 * The state where no Ayuda item can be shown, as one shared instance; every Unavailable equals
 * every other and all hash to the same fixed constant.
 */
package com.ralbedor.guard.n1.ayuda;

public final class AyudaLoad$Unavailable implements AyudaLoad {
    public static final AyudaLoad$Unavailable INSTANCE = new AyudaLoad$Unavailable();

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AyudaLoad$Unavailable)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return -1185028917;
    }

    public final String toString() {
        return "Unavailable";
    }
}
