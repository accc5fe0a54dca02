package com.ralbedor.guard.n1.parcel;

import com.ralbedor.guard.n1.porter.Rut;

public abstract class CourierRules {

    /** El cartel de qué falta (null = listo). */
    public static String error(CourierDraft draft) {
        // A refused delivery needs no courier fields, so it is always ready. The checks run in
        // order and the first missing field decides the message.
        if (draft.refused) return null;
        if (draft.company == null) return "Elige la empresa";
        if (draft.company == CourierCompany.Otra
                && kotlin.text.StringsKt.isBlank(draft.companyOther)) return "Escribe la empresa";
        // This length limit applies whatever company is chosen, and it uses the same message as a
        // blank name.
        if (kotlin.text.StringsKt.trim((CharSequence) draft.companyOther).length() > 80) return "Escribe la empresa";
        if (kotlin.text.StringsKt.isBlank(draft.name)) return "Escribe el nombre";
        if (kotlin.text.StringsKt.trim((CharSequence) draft.name).length() > 160) return "Escribe el nombre";
        if (kotlin.text.StringsKt.isBlank(draft.rut)) return "Escribe el RUT";
        if (Rut.parse(draft.rut) == null) return "RUT inválido";
        return null;
    }
}
