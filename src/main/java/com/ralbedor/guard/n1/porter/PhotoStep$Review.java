/*
 * A finished photo step holding the target and whether the reading found anything.
 */
package com.ralbedor.guard.n1.porter;

public final class PhotoStep$Review implements PhotoStep {
    public final PhotoTarget target;
    public final boolean found;

    public PhotoStep$Review(PhotoTarget target, boolean found) {
        this.target = target;
        this.found = found;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PhotoStep$Review)) return false;
        PhotoStep$Review that = (PhotoStep$Review) other;
        // The target is compared by identity with ==, while the flag is compared by value.
        return target == that.target && found == that.found;
    }

    @Override
    public int hashCode() {
        int result = target.hashCode();
        // Boolean.hashCode maps the flag to a fixed value for true and another for false.
        result = 31 * result + Boolean.hashCode(found);
        return result;
    }

    @Override
    public String toString() {
        return "Review(target=" + target + ", found=" + found + ")";
    }
}
