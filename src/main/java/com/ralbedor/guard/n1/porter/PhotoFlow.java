package com.ralbedor.guard.n1.porter;

/** The photo capture step (idle, reading, review) and the last ticket issued. */
public final class PhotoFlow {
    public final PhotoStep step;

    public PhotoFlow(PhotoStep step, int lastTicket) {
        this.step = step;
        this.lastTicket = lastTicket;
    }

    public PhotoFlow() {
        this(PhotoStep.Idle.INSTANCE, 0);
    }

    public final int lastTicket;

    /** Only a result for the current reading's ticket moves the flow on to review. */
    public final PhotoFlow finished(int ticket, boolean found) {
        // A result that arrives when no reading is running, or for an older ticket, is ignored and
        // returns this instance.
        PhotoStep.Reading reading = this.step instanceof PhotoStep.Reading ? (PhotoStep.Reading) this.step : null;
        PhotoTarget target;
        if (reading == null) {
            return this;
        }
        if (reading.getTicket() != ticket) {
            return this;
        }
        target = reading.getTarget();
        // lastTicket carries over unchanged into review.
        return new PhotoFlow(new PhotoStep.Review(target, found), this.lastTicket);
    }
}
