/*
 * Value key for a map tile, built from zoom z, tile x and y, and a column. Two keys are equal only
 * when all four ints match, so it can serve as a hash map key.
 */
package com.ralbedor.guard.n1.map;

/**
 * A map tile's coordinates.
 */
public final class TileKey {
    public final int z;
    public final int x;
    public final int y;

    /**
     * Takes part in equality and hashing alongside z, x and y, so the same z/x/y with different
     * column values gives distinct keys.
     */
    public final int column;

    public TileKey(int z, int x, int y, int column) {
        this.z = z;
        this.x = x;
        this.y = y;
        this.column = column;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TileKey)) {
            return false;
        }
        TileKey key = (TileKey) other;
        return z == key.z && x == key.x && y == key.y && column == key.column;
    }

    @Override
    public final int hashCode() {
        int result = Integer.hashCode(z);
        result = result * 31 + Integer.hashCode(x);
        result = result * 31 + Integer.hashCode(y);
        // Folds the four fields with multiplier 31: for z=1, x=2, y=3, column=0 the steps give 1,
        // 33, 1026, then 31806.
        return result * 31 + Integer.hashCode(column);
    }

    @Override
    public final String toString() {
        return "TileKey(z=" + z + ", x=" + x + ", y=" + y + ", column=" + column + ")";
    }
}
