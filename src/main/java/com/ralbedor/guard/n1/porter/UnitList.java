/*
 * Pairs the raw list of selectable units with the mode for adding a new unit, and compares them as
 * a value.
 */
package com.ralbedor.guard.n1.porter;

import java.util.ArrayList;

/** The units to choose from and the mode for adding a new one. */
public final class UnitList {
    /**
     * Declared as a raw ArrayList, so element types are not checked at compile time.
     */
    public final ArrayList units;
    public final NewUnitMode newUnit;

    public UnitList(ArrayList units, NewUnitMode newUnit) {
        this.units = units;
        this.newUnit = newUnit;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof UnitList)) return false;
        UnitList that = (UnitList) other;
        // The list is compared element by element in order. The mode is compared by identity with
        // ==.
        return units.equals(that.units) && newUnit == that.newUnit;
    }

    @Override
    public int hashCode() {
        int result = units.hashCode();
        // A null newUnit would throw here.
        result = 31 * result + newUnit.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "UnitList(units=" + units + ", newUnit=" + newUnit + ")";
    }
}
