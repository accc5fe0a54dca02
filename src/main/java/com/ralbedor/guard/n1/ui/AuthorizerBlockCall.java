/*
 * Holds every argument of one DutyBandKt.AuthorizerBlock call so the block can be drawn again
 * later. The constructor stores the twelve values, and each invoke with a composer passes them
 * back unchanged, in the same order, and then returns Unit.
 */
package com.ralbedor.guard.n1.ui;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.ui.focus.FocusRequester;

import com.ralbedor.guard.n1.porter.AuthMethod;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class AuthorizerBlockCall implements Function2 {
    public final boolean enabled;
    public final List items;
    public final boolean loading;
    public final AuthMethod method;
    public final Function1 onCancel;
    public final Function1 onConfirm;
    public final Function1 onSelect;
    public final boolean readOnly;
    public final FocusRequester requester;
    public final String subtitle;
    public final String title;
    public final boolean visible;

    /**
     * Parameters arrive in the order AuthorizerBlock expects, so invoke can forward the fields one
     * to one; that order has to be kept when a parameter is added.
     */
    public AuthorizerBlockCall(boolean enabled, boolean visible, List items, String title, String subtitle, boolean loading, AuthMethod method, boolean readOnly, Function1 onSelect, Function1 onConfirm, Function1 onCancel, FocusRequester requester, int changedFlags) {
        this.enabled = enabled;
        this.visible = visible;
        this.items = items;
        this.title = title;
        this.subtitle = subtitle;
        this.loading = loading;
        this.method = method;
        this.readOnly = readOnly;
        this.onSelect = onSelect;
        this.onConfirm = onConfirm;
        this.onCancel = onCancel;
        this.requester = requester;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        // The first argument must be a ComposerImpl and the second an Integer, or the casts throw
        // ClassCastException before anything is drawn; the Integer's value is never read.
        ComposerImpl composer = (ComposerImpl) composerArg;
        ((Integer) changedArg).getClass();
        boolean enabled = this.enabled;
        boolean visible = this.visible;
        List items = this.items;
        Function1 onSelect = this.onSelect;
        String title = this.title;
        // The block's changed mask always comes from updateChangedFlags(1), whatever changedArg
        // held.
        DutyBandKt.AuthorizerBlock(enabled, visible, items, title, this.subtitle, this.loading, this.method, this.readOnly, onSelect, this.onConfirm, this.onCancel, this.requester, composer, AnchoredGroupPath.updateChangedFlags(1));
        return Unit.INSTANCE;
    }
}
