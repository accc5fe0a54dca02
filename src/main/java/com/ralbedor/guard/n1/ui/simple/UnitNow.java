/*
 * Groups three lists read for one unit (parcels waiting, people inside and authorized visits) into
 * one value, compared and hashed by list contents.
 */
package com.ralbedor.guard.n1.ui.simple;

import java.util.ArrayList;

/** One unit at one instant: its parcels, who is inside, and who is authorized, read together. */
public final class UnitNow {
    /** Parcels waiting for the unit. */
    public final ArrayList<com.ralbedor.guard.n1.parcel.ParcelPendingRow> parcels;

    /** Who is inside right now. */
    public final ArrayList<com.ralbedor.guard.n1.porter.PorterInsideRow> inside;

    /** Pre-authorized pass holders. */
    public final ArrayList<com.ralbedor.guard.n1.porter.AuthorizedVisit> authorized;

    /**
     * Lists are kept by reference with no null check, so each must be non-null for equals and
     * hashCode, and editing a list later changes both results.
     */
    public UnitNow(ArrayList<com.ralbedor.guard.n1.parcel.ParcelPendingRow> parcels, ArrayList<com.ralbedor.guard.n1.porter.PorterInsideRow> inside, ArrayList<com.ralbedor.guard.n1.porter.AuthorizedVisit> authorized) {
        this.parcels = parcels;
        this.inside = inside;
        this.authorized = authorized;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof UnitNow) {
                UnitNow that = (UnitNow) other;
                // ArrayList equality compares element by element in order, so the same rows in a
                // different order make the units unequal.
                if (this.parcels.equals(that.parcels) && this.inside.equals(that.inside) && this.authorized.equals(that.authorized)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Empty lists each hash to 1, giving 1*31=31, then (1+31)*31=992, then 1+992=993.
        int r = this.parcels.hashCode() * 31;
        int r2 = (this.inside.hashCode() + r) * 31;
        return this.authorized.hashCode() + r2;
    }

    @Override
    public String toString() {
        return "UnitNow(parcels=" + this.parcels + ", inside=" + this.inside + ", authorized=" + this.authorized + ")";
    }
}
