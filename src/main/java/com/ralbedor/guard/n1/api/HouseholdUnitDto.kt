package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * 한 동/호의 사람/차량/주차 묶음.
 *
 * @param unitId 호 식별자.
 * @param unitLabel 사람이 읽는 표시 라벨.
 */
@Serializable
internal data class HouseholdUnitDto(
    val unitId: String,
    val unitLabel: String,
    val people: List<HouseholdPersonDto> = emptyList(),
    val vehicles: List<HouseholdVehicleDto> = emptyList(),
    val parkings: List<HouseholdParkingDto> = emptyList(),
)
