package com.ralbedor.guard.n1.porter

/** A household edit: add, edit or remove a person, vehicle or parking, or update the unit; [storage] is its op column. */
enum class HouseholdOp(val storage: String) {
    Add("add"),
    Edit("edit"),
    Remove("remove"),
    UpdateUnit("update_unit"),
}
