package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/**
 * 한 사이트의 입주민 등록부 응답.
 *
 * @param siteId 사이트 id.
 * @param units 동/호별 사람 + 차량/주차 묶음.
 * @param canEdit household 편집 권한 여부 (기본 false).
 */
@Serializable
internal data class HouseholdRosterResponse(
    val siteId: String = "",
    val units: List<HouseholdUnitDto> = emptyList(),
    val canEdit: Boolean = false,
)
