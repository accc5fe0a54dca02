/*
 * Undoes a network-callback registration when a DisposableEffect leaves composition, unregistering
 * the callback from the ConnectivityManager only when the registered flag is true.
 */
package com.ralbedor.guard.n1.ui;

import android.net.ConnectivityManager;

import androidx.compose.runtime.DisposableEffectResult;
import androidx.compose.runtime.DisposableEffectScope;

import io.sentry.android.core.internal.util.AndroidConnectionStatusProvider$1;

import kotlin.ResultKt;

public final class NetworkCallbackDisposable implements DisposableEffectResult {
    public final ConnectivityManager $connectivityManager;
    public final AndroidConnectionStatusProvider$1 $networkCallback;
    public final boolean $registered;

    public NetworkCallbackDisposable(boolean registered, DisposableEffectScope scope, ConnectivityManager connectivityManager, AndroidConnectionStatusProvider$1 networkCallback) {
        this.$registered = registered;
        this.$connectivityManager = connectivityManager;
        this.$networkCallback = networkCallback;
    }

    @Override
    public final void dispose() {
        // Without a registration there is nothing to unregister, and a null manager also returns
        // early.
        if (this.$registered) {
            try {
                ConnectivityManager connectivityManager = this.$connectivityManager;
                if (connectivityManager == null) {
                    return;
                }
                connectivityManager.unregisterNetworkCallback(this.$networkCallback);
            } catch (Throwable error) {
                ResultKt.createFailure(error);
            }
        }
    }
}
