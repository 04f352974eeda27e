package location;

import java.util.Locale;

import app.config2.Address3;
import app.time.Durations;

/**
 * Encapsulates properties of a location request.
 */
public class LocationRequest2 {
    /**
     * The tracking period in ms, or the interval between calculations in background mode.
     */
    public final long period;
    /** Whether to do remote lookup. */
    public final boolean remote;
    /** Whether to do local scan. */
    public final boolean local;
    /** Whether to prioritize emergency-state scanning. */
    public final boolean emergency;
    /** The address for remote lookup. */
    public final Address3 remoteLookup;
    /** Whether to always calculate altitude. */
    public final boolean altitude;
    /** Callback interface. */
    public final LocationListener2 listener;
    /** Whether to use power saving location calculation. */
    public final boolean powerSaving;
    /** The timeout in ms. */
    public final long timeout;

    /**
     * A request is background when its period is at least its timeout. Period 60000 with timeout
     * 30000 is background. Period 1000 with timeout 10000 is tracking. Equal values, including
     * both 0, count as background.
     */
    public boolean isBackground() {
        return period >= timeout;
    }

    /**
     * @return a request builder, initialized to this request.
     */
    public Builder toBuilder() {
        return new Builder(this);
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "[period=%s, timeout=%s, remote=%s, local=%s, " +
                "emergency=%s, remoteLookup={%s}, altitude=%s, mode=%s, powerSaving=%s]",
                Durations.format(period),
                Durations.format(timeout),
                remote, local, emergency, remoteLookup, altitude,
                isBackground() ? "background" : "tracking",
                powerSaving);
    }

    /**
     * The constructor is private so that every request passes the checks in Builder.build().
     */
    private LocationRequest2(LocationListener2 listener, long period, long timeout,
            boolean remote, boolean local, boolean emergency, Address3 remoteLookup,
            boolean altitude, boolean powerSaving) {
        this.listener = listener;
        this.period = period;
        this.timeout = timeout;
        this.remote = remote;
        this.local = local;
        this.emergency = emergency;
        this.remoteLookup = remoteLookup;
        this.altitude = altitude;
        this.powerSaving = powerSaving;
    }

    /**
     * Creates a new builder with default values.
     * @return the request builder.
     */
    public static Builder builder() { return new Builder(); }

    /**
     * Each build() creates a new request; the builder can be changed and built again.
     */
    public static class Builder {
        private long period;
        private long timeout;
        private boolean remote;
        private boolean local;
        private boolean emergency;
        public Address3 remoteLookup;
        private boolean altitude;
        private boolean powerSaving;
        private LocationListener2 listener;

        /**
         * Sets the location period in ms for tracking or sets interval between calculations for
         * background.
         * @param period location period.
         * @return the builder.
         */
        public Builder setPeriod(long period) {
            this.period = period;
            return this;
        }

        /**
         * Sets the caller's location listener.
         *
         * @param listener the callback
         * @return the builder
         */
        public Builder setListener(LocationListener2 listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Whether to do a remote query.
         *
         * @param remote {@code true} to enable (default), {@code false} to disable.
         * @return the builder
         */
        public Builder setRemote(boolean remote) {
            this.remote = remote;
            return this;
        }

        /**
         * Whether to do a local scan.
         *
         * @param local {@code true} to enable (default), {@code false} to disable.
         * @return the builder
         */
        public Builder setLocal(boolean local) {
            this.local = local;
            return this;
        }

        /**
         * Sets the timeout in ms.
         *
         * @param timeout the timeout
         * @return the builder
         */
        public Builder setTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        /**
         * Whether to prioritize emergency-state scans.
         *
         * @param emergency false by default.
         * @return the builder
         */
        public Builder setEmergency(boolean emergency) {
            this.emergency = emergency;
            return this;
        }

        /**
         * Sets the address for remote lookup.
         *
         * @param remoteLookup the address
         * @return the builder
         */
        public Builder setRemoteLookup(Address3 remoteLookup) {
            this.remoteLookup = remoteLookup;
            return this;
        }

        /**
         * Whether to calculate altitude
         *
         * @param altitude to calculate altitude, {@code false} by default.
         * @return the builder
         */
        public Builder setAltitude(boolean altitude) {
            this.altitude = altitude;
            return this;
        }

        /**
         * Sets power saving mode.
         *
         * @param powerSaving {@code false} by default.
         * @return the builder
         */
        public Builder setPowerSaving(boolean powerSaving) {
            this.powerSaving = powerSaving;
            return this;
        }

        public LocationRequest2 build() {
            // Period and timeout default to -1, so they must be set explicitly. Zero is accepted.
            if (listener == null || period < 0 || timeout < 0) {
                throw new IllegalArgumentException("listener, period and timeout must be set");
            }
            return new LocationRequest2(listener, period, timeout, remote, local, emergency,
                    remoteLookup, altitude, powerSaving);
        }

        // Use builder() to create a builder.
        private Builder() {
            // -1 marks period and timeout as unset, which build() rejects.
            this.period = -1;
            this.timeout = -1;
            this.remote = true;
            this.local = true;
            this.emergency = false;
            // The default is NO_ADDRESS rather than null.
            this.remoteLookup = Address3.NO_ADDRESS;
            this.altitude = false;
            this.powerSaving = false;
        }

        // Use toBuilder() to create this builder.
        private Builder(LocationRequest2 request) {
            // Every field is copied, so toBuilder().build() reproduces the request. Callers
            // override only what they change, such as period and listener.
            this.listener = request.listener;
            this.period = request.period;
            this.timeout = request.timeout;
            this.remote = request.remote;
            this.local = request.local;
            this.emergency = request.emergency;
            this.remoteLookup = request.remoteLookup;
            this.altitude = request.altitude;
            this.powerSaving = request.powerSaving;
        }

    }
}
