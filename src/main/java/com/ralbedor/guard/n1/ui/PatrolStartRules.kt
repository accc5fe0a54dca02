package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.PatrolStartResultDto
import java.util.concurrent.ConcurrentHashMap

/** Rules for reading the server's answer to a patrol start. */
internal object PatrolStartRules {

    /** Patrol starts the server has refused in this process. */
    val refusedStarts: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** True when the server answered 409 because the duty session is no longer active. */
    fun shiftClosed(result: ApiResult<*>): Boolean =
        result is ApiResult.Err && result.status == 409 && result.message.contains("duty_session_not_active")

    /** True when the server stored the started patrol as abandoned. */
    fun startedLate(result: ApiResult<*>): Boolean =
        result is ApiResult.Ok &&
            (result.value as PatrolStartResultDto).status == "abandoned"
}
