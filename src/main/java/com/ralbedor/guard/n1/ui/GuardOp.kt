package com.ralbedor.guard.n1.ui

/** The server operation a failure sentence is about; [failure] opens the sentence. */
enum class GuardOp(val failure: String) {
    Login("No se pudo iniciar sesión"),
    ClockIn("No se pudo marcar la entrada"),
    ClockOut("No se pudo marcar la salida"),
    Shift("No se pudieron cargar tus turnos"),
    Site("No se pudo cargar el edificio"),
    PatrolStart("No se pudo empezar la ronda"),
    Ack("No se pudo confirmar la consigna"),
    Override("No se pudo pedir la autorización"),
    Dar("No se pudo cargar el resumen del turno"),
    PostOrder("No se pudo cargar la consigna"),
}
