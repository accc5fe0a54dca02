package com.ralbedor.guard.n1.porter

import kotlinx.serialization.Serializable

/**
 * Serialized shape of a [HouseholdUnit]. [toDomain] maps it back to the domain model,
 * dropping people whose document type is not recognised.
 */
@Serializable
data class StoredUnit(
    val unitId: String,
    val unitLabel: String,
    val people: List<StoredPerson> = emptyList(),
    val vehicles: List<StoredVehicle> = emptyList(),
    val parkings: List<String> = emptyList(),
    val parkingIds: List<String> = emptyList(),
) {
    /**
     * Output keeps the stored order. The parking count follows parkings, so any parkingIds beyond
     * its length are ignored. Vehicles map one to one, with none dropped.
     */
    fun toDomain(): HouseholdUnit = HouseholdUnit(
        unitId = unitId,
        unitLabel = unitLabel,
        people = people.mapNotNull { sp ->
            val docType = DocType.fromWire(sp.docType) ?: return@mapNotNull null
            HouseholdPerson(
                id = sp.id,
                fullName = sp.fullName,
                docType = docType,
                docNumber = sp.docNumber,
                relation = sp.relation,
                photoEtag = sp.photoEtag,
                phone = sp.phone,
            )
        },
        vehicles = vehicles.map { sv ->
            HouseholdVehicle(
                id = sv.id,
                plate = sv.plate,
                make = sv.make,
                model = sv.model,
                color = sv.color,
            )
        },
        parkings = parkings.mapIndexed { i, spotNumber ->
            // parkingIds runs parallel to parkings; a missing id falls back to an
            // empty string instead of dropping the parking.
            val id = parkingIds.getOrNull(i).orEmpty()
            // Example: parkings ["12", "13"] with parkingIds ["a"] gives ids "a" and "".
            HouseholdParking(id = id, code = spotNumber)
        },
    )

    companion object {
        fun of(unit: HouseholdUnit): StoredUnit = StoredUnit(
            unitId = unit.unitId,
            unitLabel = unit.unitLabel,
            people = unit.people.map {
                StoredPerson(it.id, it.fullName, it.docType.wire, it.docNumber, it.relation, it.photoEtag, it.phone)
            },
            vehicles = unit.vehicles.map { StoredVehicle(it.id, it.plate, it.make, it.model, it.color) },
            parkings = unit.parkings.map { it.code },
            parkingIds = unit.parkings.map { it.id },
        )
    }
}
