/*
 * Gathers one session's report: site, guard, clock-in and clock-out times and sources, any relief,
 * per-kind counts, acknowledged post orders and events, plus optional generated text and CSV link.
 */
package com.ralbedor.guard.n1.postorder

data class DarReportSummary(
    val sessionId: String,
    val siteId: String,
    val siteName: String?,
    val guardId: String?,
    val clockInAt: String?,
    val clockOutAt: String?,
    val active: Boolean,
    val clockInSource: String?,
    val clockOutSource: String?,
    val relievedBy: DarRelief?,
    val positionCount: Int,
    val checkpointCount: Int,
    val incidentCount: Int,
    val sosCount: Int,
    val logbookCount: Int,
    val postOrderAcks: List<DarPostOrderAck>,
    val events: List<DarEventSummary>,
    val generatedAt: String?,
    val text: String?,
    val csvUrl: String?,
)
