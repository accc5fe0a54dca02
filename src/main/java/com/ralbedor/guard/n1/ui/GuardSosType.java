package com.ralbedor.guard.n1.ui;

import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.font.FontWeight;

public abstract class GuardSosType {
    public static final TextStyle action;
    public static final TextStyle actionLarge;
    public static final TextStyle countdown;
    public static final TextStyle question;
    public static final TextStyle ring;
    public static final TextStyle seconds;

    static {
        // action and seconds are built from identical arguments but are separate objects.
        FontWeight fontWeight = FontWeight.Bold;
        // In every call the second number exceeds the first, e.g. 36 and 43.
        countdown = GuardThemeKt.style(36, 43, fontWeight, 0.0f);
        seconds = GuardThemeKt.style(18, 22, fontWeight, 0.0f);
        question = GuardThemeKt.style(28, 34, fontWeight, 0.0f);
        action = GuardThemeKt.style(18, 22, fontWeight, 0.0f);
        actionLarge = GuardThemeKt.style(22, 26, fontWeight, 0.0f);
        // Only ring uses ExtraBold and a non-zero last argument (0.05). All the others use Bold
        // and 0.0.
        ring = GuardThemeKt.style(52, 56, FontWeight.ExtraBold, 0.05f);
    }
}
