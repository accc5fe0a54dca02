/*
 * Holds the fixed list of incident type choices, each pairing a lowercase code with its Spanish
 * display label.
 */
package com.ralbedor.guard.n1.incident;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * The default list of incident types the operator picks from.
 */
public abstract class IncidentTypes {
    /**
     * Built once at class load with Kotlin's listOf, so every caller shares the same six entries
     * in this order.
     */
    public static final List<IncidentTypeChoice> defaults = CollectionsKt.listOf(
            new IncidentTypeChoice("robo", "Robo"),
            new IncidentTypeChoice("intrusion", "Intrusión"),
            new IncidentTypeChoice("dano", "Daño"),
            new IncidentTypeChoice("emergencia_medica", "Emergencia médica"),
            new IncidentTypeChoice("falla_tecnica", "Falla técnica"),
            new IncidentTypeChoice("otro", "Otro")
    );
}
