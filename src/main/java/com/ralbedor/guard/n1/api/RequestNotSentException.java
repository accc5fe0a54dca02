/*
 * An IOException subtype that only passes its message and cause up to IOException.
 */
package com.ralbedor.guard.n1.api;

import java.io.IOException;

public final class RequestNotSentException extends IOException {
    public RequestNotSentException(String message, Throwable cause) {
        super(message, cause);
    }
}
