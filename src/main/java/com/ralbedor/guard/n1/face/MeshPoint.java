package com.ralbedor.guard.n1.face;

/** A face mesh point; x and y are normalised to the frame size. */
public final class MeshPoint {
    public final float x;
    public final float y;
    public final float z;

    public MeshPoint(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof MeshPoint)) return false;
        MeshPoint that = (MeshPoint) other;
        if (Float.compare(this.x, that.x) != 0) return false;
        if (Float.compare(this.y, that.y) != 0) return false;
        return Float.compare(this.z, that.z) == 0;
    }

    @Override
    public final int hashCode() {
        int r = Float.hashCode(this.x) * 31;
        r = (Float.hashCode(this.y) + r) * 31;
        return Float.hashCode(this.z) + r;
    }

    @Override
    public final String toString() {
        return "MeshPoint(x=" + this.x + ", y=" + this.y + ", z=" + this.z + ")";
    }
}
