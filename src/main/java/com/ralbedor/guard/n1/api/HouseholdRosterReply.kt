package com.ralbedor.guard.n1.api

/**
 * 결과 + 응답의 ETag. roster 와 etag 는 각각 null 일 수 있다.
 */
internal data class HouseholdRosterReply(
    val roster: HouseholdRosterResponse?,
    val etag: String?,
)
