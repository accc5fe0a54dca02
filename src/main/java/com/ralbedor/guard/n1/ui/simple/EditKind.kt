package com.ralbedor.guard.n1.ui.simple

/** The household item an editor page edits; [title] heads the page. */
enum class EditKind(val title: String) {
    Person("Residente"),
    Vehicle("Vehículo"),
    Parking("Estacionamiento"),
    Label("Nombre del depto"),
}
