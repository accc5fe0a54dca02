/*
 * Groups the household units with three string-keyed maps: item sync stages, unit sync stages and
 * refusal counts. Equality, hashing and text form all cover these four fields.
 */
package com.ralbedor.guard.n1.porter;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class HouseholdView {
    public final ArrayList<HouseholdUnit> units;
    public final LinkedHashMap<String, PorterSyncStage> itemStages;
    public final LinkedHashMap<String, PorterSyncStage> unitStages;
    public final LinkedHashMap<String, Integer> refused;

    /**
     * Stores the caller's list and maps as given. Later changes to them show up in this view and
     * in equals and hashCode.
     */
    public HouseholdView(ArrayList<HouseholdUnit> units, LinkedHashMap<String, PorterSyncStage> itemStages, LinkedHashMap<String, PorterSyncStage> unitStages, LinkedHashMap<String, Integer> refused) {
        this.units = units;
        this.itemStages = itemStages;
        this.unitStages = unitStages;
        this.refused = refused;
    }

    /**
     * Map equality ignores the insertion order of LinkedHashMap, so two views whose maps have the
     * same entries in a different order are equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof HouseholdView)) return false;
        HouseholdView that = (HouseholdView) other;
        return units.equals(that.units) && itemStages.equals(that.itemStages)
                && unitStages.equals(that.unitStages) && refused.equals(that.refused);
    }

    /**
     * Every field is dereferenced, so none may be null. The 31-multiplier mix matches the fields
     * used by equals.
     */
    @Override
    public int hashCode() {
        int result = units.hashCode();
        result = 31 * result + itemStages.hashCode();
        result = 31 * result + unitStages.hashCode();
        result = 31 * result + refused.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "HouseholdView(units=" + units + ", itemStages=" + itemStages
                + ", unitStages=" + unitStages + ", refused=" + refused + ")";
    }
}
