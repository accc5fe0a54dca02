package com.ralbedor.guard.n1.security;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

/**
 * Asks Play Integrity for a token bound to a fresh nonce, for the clock-in request. The request
 * fails without the Play Store, and the clock-in then goes on without a proof (ClockInIntegrity).
 */
public final class IntegrityClient {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final IntegrityManager manager;

    public IntegrityClient(Context context) {
        this.manager = IntegrityManagerFactory.create(context.getApplicationContext());
    }

    /**
     * Blocks the calling thread (never the main one) for at most timeoutMs; a failed request
     * throws its ExecutionException, a slow one a TimeoutException.
     */
    public IntegrityProof proof(long timeoutMs) throws Exception {
        // Play Integrity takes a URL-safe Base64 nonce of 16 to 500 characters.
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        String nonce = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        IntegrityTokenResponse response = Tasks.await(
                manager.requestIntegrityToken(IntegrityTokenRequest.builder().setNonce(nonce).build()),
                timeoutMs,
                TimeUnit.MILLISECONDS);
        return new IntegrityProof.Token(nonce, response.token());
    }
}
