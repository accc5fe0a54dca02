/*
 * Produces initial values for remembered screen state, one kind per param. Depending on param,
 * invoking it returns a fresh state holder, a timestamp taken at that moment, today's date string
 * from ChileTime, Unit, or LightStatus. Because the return type is Any?, callers must cast the
 * result to the type their param yields.
 */
package com.ralbedor.guard.n1.ui

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

import com.ralbedor.guard.n1.time.ChileTime

import java.time.Instant
import java.util.UUID

// param selects which initial value or state holder is produced
private class DutyScreenStateFactory(val param: Int) : () -> Any? {

    override fun invoke(): Any? {
        // Any param outside 0..28 gets an empty-string state holder, the same as 27 and 28.
        return when (param) {
            0 -> mutableIntStateOf(0)
            1 -> mutableStateOf(false)
            2 -> mutableIntStateOf(0)
            3 -> mutableStateOf(false)
            4 -> mutableStateOf(false)
            // Timestamps are read at the moment of invocation, so separate calls give different
            // values. The Instant branches yield ISO-8601 text; the currentTimeMillis branches
            // yield epoch milliseconds.
            5 -> Instant.now().toString()
            6 -> System.currentTimeMillis()
            7 -> Instant.now().toString()
            8 -> System.currentTimeMillis()
            9 -> Instant.now().toString()
            10 -> ChileTime.today().toString()
            11 -> Instant.now().toString()
            12 -> System.currentTimeMillis()
            13 -> mutableStateOf(null)
            14 -> Unit
            15 -> LightStatus
            16 -> mutableStateOf("")
            17 -> Unit
            18 -> mutableStateOf(null)
            19 -> mutableStateOf(false)
            20 -> mutableStateOf(false)
            // A random UUID string is drawn on each invocation, so each newly created holder
            // starts with a different identifier.
            21 -> mutableStateOf(UUID.randomUUID().toString())
            22 -> mutableStateOf(false)
            23 -> mutableStateOf("")
            24 -> mutableStateOf("")
            25 -> mutableStateOf(false)
            26 -> Unit
            27 -> mutableStateOf("")
            28 -> mutableStateOf("")
            else -> mutableStateOf("")
        }
    }
}
