package com.ralbedor.guard.n1.porter;

/** An ID photo taken while online, the ticket it is waiting for, and the last ticket issued. */
public final class OnlineIdPhoto {
    public final byte[] jpeg;
    public final Integer waitingFor;

    /**
     * A null waitingFor means no reading is pending for this photo.
     */
    public OnlineIdPhoto(byte[] jpeg, Integer waitingFor, int lastTicket) {
        this.jpeg = jpeg;
        this.waitingFor = waitingFor;
        this.lastTicket = lastTicket;
    }

    /**
     * The default has no photo, nothing pending and lastTicket 0.
     */
    public OnlineIdPhoto() {
        this(null, null, 0);
    }

    public final int lastTicket;

    public final Integer getWaitingFor() {
        return this.waitingFor;
    }

    /** Drops the photo and the pending ticket, keeping the last ticket. */
    public final OnlineIdPhoto dropped() {
        return new OnlineIdPhoto(null, null, this.lastTicket);
    }

    /** True when online with a photo at hand and nothing pending. */
    public final boolean offered(boolean isOnline) {
        // Offline, without a photo, or while a ticket is pending, this is false.
        return isOnline && this.jpeg != null && this.waitingFor == null;
    }
}
