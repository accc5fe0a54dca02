/*
 * Checked exception that carries only the message passed to its constructor.
 */
package com.ralbedor.guard.n1.outbox;

public final class MediaUploadLinkRefusedException extends Exception {
    public MediaUploadLinkRefusedException(final String s) {
        super(s);
    }
}
