package com.ralbedor.guard.n1.assistant

/** What went wrong with a turn or a save, as the assistant sheet tells it. */
enum class AssistantProblem(val text: String) {
    Offline("Sin conexión. Intenta de nuevo."),
    Late("El asistente tardó demasiado."),
    Limit("Se alcanzó el límite del asistente por hoy."),
    Failed("El asistente no pudo responder."),
    NotSaved("No se pudo guardar en el libro."),
    Expired("La propuesta ya no está disponible."),
}
