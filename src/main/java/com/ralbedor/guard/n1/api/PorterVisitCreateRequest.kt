package com.ralbedor.guard.n1.api

import kotlinx.serialization.Serializable

/** Request body for creating a Porter visit. Wire shape. */
@Serializable
data class PorterVisitCreateRequest(
    val clientEventId: String,
    val personType: String,
    val docType: String,
    val docNumber: String,
    val name: String,
    val unitId: String? = null,
    val blockedOverride: BlockedOverrideRequest? = null,
    val capturedAt: String,
    val outcome: String = "admitted",
    val rejectReason: String? = null,
    val vehicle: PorterVehicleDto? = null,
    val invitationId: String? = null,
    val accessPointId: String? = null,
    val visitKind: String = "visit",
    val company: String? = null,
    val authorizedBy: String? = null,
    val authorizedUnitId: String? = null,
    val authorizedResidentId: String? = null,
    val authorizedMethod: String? = null,
    val destinationKind: String? = null,
    val destinationArea: String? = null,
    val note: String? = null,
    val stayMinutes: Int? = null,
    val stayAllDay: Boolean = false,
    val mediaIds: List<String>? = null,
    val parkingSpace: Int? = null,
)
