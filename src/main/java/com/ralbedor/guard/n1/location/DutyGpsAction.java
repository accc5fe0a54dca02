package com.ralbedor.guard.n1.location;

/**
 * What to do about the duty's GPS. Four outcomes:
 *
 *  - [Restart]      the duty's GPS service is not running but can be started; bring it back.
 *  - [KeepRunning]  nothing to do: the stream is up and should stay up.
 *  - [Notify]       GPS is stopped or cannot start, and the operator should be told [reason].
 *  - [StandDown]    no duty for the signed-in account; the service has no business existing.
 */
public interface DutyGpsAction {
    /**
     * Stateless. Equality is by type, so a fresh instance still equals INSTANCE.
     */
    public static final class Restart implements DutyGpsAction {
        public static final Restart INSTANCE = new Restart();

        @Override
        public final boolean equals(Object other) {
            return this == other || other instanceof Restart;
        }

        @Override
        public final int hashCode() {
            return -1702285579;
        }

        @Override
        public final String toString() {
            return "Restart";
        }
    }

    public static final class KeepRunning implements DutyGpsAction {
        public static final KeepRunning INSTANCE = new KeepRunning();

        @Override
        public final boolean equals(Object other) {
            return this == other || other instanceof KeepRunning;
        }

        @Override
        public final int hashCode() {
            return -507830176;
        }

        @Override
        public final String toString() {
            return "KeepRunning";
        }
    }

    public static final class StandDown implements DutyGpsAction {
        public static final StandDown INSTANCE = new StandDown();

        @Override
        public final boolean equals(Object other) {
            return this == other || other instanceof StandDown;
        }

        @Override
        public final int hashCode() {
            return 85422334;
        }

        @Override
        public final String toString() {
            return "StandDown";
        }
    }

    /**
     * The only outcome carrying data. hashCode dereferences reason, so a Notify must always have
     * one.
     */
    public static final class Notify implements DutyGpsAction {
        public final GpsStopReason reason;

        public Notify(GpsStopReason reason) { this.reason = reason; }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Notify)) {
                return false;
            }
            // Reasons are compared by identity, as for enum constants.
            return reason == ((Notify) other).reason;
        }

        @Override
        public final int hashCode() {
            return reason.hashCode();
        }

        @Override
        public final String toString() {
            return "Notify(reason=" + reason + ")";
        }
    }
}
