/*
 * Composable callback object that holds six captured values. When the composer invokes it, it
 * calls RecipientStep with those values, the composer and the result of updateChangedFlags(7).
 */
package com.ralbedor.guard.n1.ui.simple;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;

import com.google.android.gms.internal.mlkit_vision_common.zzlc;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final /* synthetic */ class EncomiendaRecipientKt$$ExternalSyntheticLambda2 implements Function2 {
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ List f$4;
    public final /* synthetic */ Function1 f$5;
    public final /* synthetic */ Function1 f$6;

    /**
     * Stores the three strings, the list and the two functions in order; the trailing int is not
     * kept.
     */
    public /* synthetic */ EncomiendaRecipientKt$$ExternalSyntheticLambda2(String str, String str2, String str3, List list, Function1 function1, Function1 function12, int i) {
        this.f$1 = str;
        this.f$2 = str2;
        this.f$3 = str3;
        this.f$4 = list;
        this.f$5 = function1;
        this.f$6 = function12;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // The first argument must be a ComposerImpl and the second an Integer, or the casts throw
        // ClassCastException. The Integer's value is never read.
        ComposerImpl composer = (ComposerImpl) obj;
        ((Integer) obj2).getClass();
        int $dirty1 = AnchoredGroupPath.updateChangedFlags(7);
        zzlc.RecipientStep(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, composer, $dirty1);
        return Unit.INSTANCE;
    }
}
