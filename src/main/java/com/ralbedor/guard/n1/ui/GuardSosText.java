/*
 * Shared SOS text constants: an Alert-glyph status for an SOS not sent after 15 s without
 * confirmation, and an hours formatter reused from ChileTime.
 */
package com.ralbedor.guard.n1.ui;

import com.ralbedor.guard.n1.time.ChileTime;
import com.ralbedor.guard.n1.ui.simple.StatusGlyph;

import java.time.format.DateTimeFormatter;

public abstract class GuardSosText {
    public static final SosStatus EXPIRED;
    public static final DateTimeFormatter HOURS;

    static {
        StatusGlyph statusGlyph = StatusGlyph.Alert;
        EXPIRED = new SosStatus(statusGlyph, "SOS no enviado", "No se envió: pasaron 15 s sin confirmar.");
        HOURS = ChileTime.HH_MM;
    }
}
