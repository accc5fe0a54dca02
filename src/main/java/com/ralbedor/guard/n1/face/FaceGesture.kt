package com.ralbedor.guard.n1.face

/** The liveness gesture the guard is asked for: the words that [ask] for it, and its [wire] name. */
enum class FaceGesture(val ask: String, val wire: String) {
    TurnLeft("Gira la cabeza a la izquierda", "turn_left"),
    TurnRight("Gira la cabeza a la derecha", "turn_right"),
    Blink("Parpadea", "blink"),
}
