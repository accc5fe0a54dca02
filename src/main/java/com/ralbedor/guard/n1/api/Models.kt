package com.ralbedor.guard.n1.api

import com.ralbedor.guard.n1.duty.AssignedShift
import java.time.OffsetDateTime

/**
 * Untrusted wire string → [OffsetDateTime]. Tolerates surrounding whitespace.
 * Returns `null` on malformed input.
 */
fun parseOffset(s: String): OffsetDateTime? =
    runCatching { OffsetDateTime.parse(s.trim()) }.getOrNull()

/**
 * Map the wire DTO to the domain [AssignedShift]. Returns `null` if any *required* field is
 * missing or malformed:
 *
 *  - id, siteId, startsAt, endsAt, clockInOpensAt, clockInClosesAt — all required.
 *
 * Optional fields silently degrade to `null`; a blank site name falls back to the site id.
 */
internal fun GuardShiftDto.toDomain(): AssignedShift? {
    // isBlank rejects whitespace-only ids, which would be empty after the trim below.
    if (id.isBlank()) return null
    if (siteId.isBlank()) return null
    // These locals shadow the DTO fields; below, startsAt and endsAt mean parsed values. One bad
    // timestamp drops the whole shift.
    val startsAt = parseOffset(startsAt) ?: return null
    val endsAt = parseOffset(endsAt) ?: return null
    val opensAt = parseOffset(clockInOpensAt) ?: return null
    val closesAt = parseOffset(clockInClosesAt) ?: return null
    // status passes through untrimmed; blank optional strings become null.
    return AssignedShift(
        id = id.trim(),
        siteId = siteId.trim(),
        siteName = siteName?.trim()?.takeIf { it.isNotEmpty() } ?: siteId.trim(),
        postId = postId?.trim()?.takeIf { it.isNotEmpty() },
        postName = postName?.trim()?.takeIf { it.isNotEmpty() },
        startsAt = startsAt,
        endsAt = endsAt,
        status = status,
        clockInOpensAt = opensAt,
        clockInClosesAt = closesAt,
        cancelReason = cancelReason?.trim()?.takeIf { it.isNotEmpty() },
    )
}
