package com.ralbedor.guard.n1.assistant

/** Botones bajo un título de grupo opcional. */
data class AssistantGroup(val title: String?, val buttons: List<QuickButton>)
