/*
 * Each nested data class fixes its label and derives detail, a display line, and asunto, a key,
 * from its own fields.
 */
package com.ralbedor.guard.n1.ui

/**
 * Una acción que se le propone al guardia.
 */
sealed interface Propuesta {
    val label: String
    val detail: String
    /** Clave del asunto: `ronda:<hora>:<nombre>` / `punto:<punto>` / `seguir` / `fin:<hora>`. */
    val asunto: String

    data class IniciarRonda(val hora: String, val nombre: String) : Propuesta {
        override val label get() = "Iniciar ronda"
        override val detail get() = "$hora · $nombre"
        override val asunto get() = "ronda:$hora:$nombre"
    }

    data class MarcarPunto(val punto: String, val metros: Int) : Propuesta {
        override val label get() = "Marcar punto"
        override val detail get() = "$punto · $metros m"
        /**
         * asunto ignores metros, so two MarcarPunto for the same punto share a key even when they
         * are not equal.
         */
        override val asunto get() = "punto:$punto"
    }

    data class SeguirRonda(val punto: String?, val hechos: Int, val total: Int) : Propuesta {
        override val label get() = "Seguir ronda"
        /**
         * A null punto is dropped: SeguirRonda(null, 3, 5) gives "3/5", and with "Norte" it gives
         * "Norte · 3/5".
         */
        override val detail get() = listOfNotNull(punto, "$hechos/$total").joinToString(" · ")
        override val asunto get() = "seguir"
    }

    data class TerminarTurno(val hora: String) : Propuesta {
        override val label get() = "Terminar turno"
        override val detail get() = "Terminó $hora"
        override val asunto get() = "fin:$hora"
    }
}
