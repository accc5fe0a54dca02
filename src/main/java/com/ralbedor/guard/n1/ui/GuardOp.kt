package com.ralbedor.guard.n1.ui

/** What the guard was doing when a call failed; [failure] opens the sentence [GuardErrorText] builds. */
enum class GuardOp(val failure: String) {
    Login("No se pudo iniciar sesión"),
    ClockIn("No se pudo marcar la entrada"),
    ClockOut("No se pudo marcar la salida"),
    Override("No se pudo pedir el permiso al supervisor"),
    PatrolStart("No se pudo iniciar la ronda"),
    PostOrder("No se pudo cargar la consigna"),
    Ack("No se pudo confirmar la consigna"),
    Dar("No se pudo cargar el resumen del turno"),
    Shift("No se pudieron cargar tus turnos"),
    Site("No se pudo cargar el edificio"),
}
