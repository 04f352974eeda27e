package app.wifi;

import app.geo.AbstractListenable;

import app.context.Context2;

import java.util.List;

public abstract class RangingController extends AbstractListenable {
    /**
     * Instance to configure instead of creating a new adapter; none is set by default.
     */
    private static RangingController instance = null;

    /**
     * Creates a controller for the given context, or configures the preset instance if there is one.
     */
    public synchronized static RangingController create2(Context2 context) throws ScanException {
        if (instance == null) {
            return new AndroidWifiAdapter(context);
        } else {
            // A preset instance is reconfigured and handed to every caller instead of a new
            // controller being created.
            return instance.configure(context);
        }
    }

    /**
     * When should we attempt to do a ranging scan?
     *
     * @param currentScanResults The results of the current network scan.
     *
     * @return A delay in ms, or <code>-1</code> if no ranging scan should be done right now.
     */
    public abstract long estimateDelayMs(List<NetworkScanResult> currentScanResults);

    /**
     * Configures the controller for the given context.
     *
     * @param context The context to use.
     *
     * @throws ScanException
     */
    protected abstract RangingController configure(Context2 context) throws ScanException;
    public abstract void setEnabled(boolean set);
    /**
     * Returns whether the controller supports the desired mode.
     *
     * @param mode The mode to check.
     *
     * @return True if the ranging mode is supported.
     */
    public abstract boolean supportsMode(RangingMode mode);
    public abstract int getDefaultBurstSize();
    public abstract int getMaxBurstSize();
    public abstract int getMinBurstSize();
    public abstract boolean isSupported();
    public abstract boolean isEnabled();
    public abstract boolean isRangingAvailable();
    public abstract boolean isAvailable();
    public abstract boolean isScanning();
    public abstract boolean isPaused();
    public abstract void reset();
    public abstract boolean isReady();

    /**
     * Null-object controller: it reports nothing as supported, available or ready, never asks for
     * a ranging scan and ignores enable and reset.
     */
    public final static RangingController NONE = new RangingController() {
        @Override
        public long estimateDelayMs(List<NetworkScanResult> currentScanResults) {
            // -1 means no ranging scan, per the estimateDelayMs contract.
            return -1;
        }

        @Override
        protected RangingController configure(Context2 context) {
            // Returns itself, so configuring this controller never creates a new one and never
            // throws.
            return this;
        }

        @Override
        public void setEnabled(boolean set) {}

        @Override
        public boolean supportsMode(RangingMode mode) {
            return false;
        }

        @Override
        public int getDefaultBurstSize() {
            // Zero burst and peer limits, so any caller bounded by them has no capacity to range.
            return 0;
        }

        @Override
        public int getMaxBurstSize() {
            return 0;
        }

        @Override
        public int getMinBurstSize() {
            return 0;
        }

        @Override
        public boolean isSupported() {
            return false;
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public boolean isRangingAvailable() {
            return false;
        }

        @Override
        public boolean isAvailable() {
            return false;
        }

        @Override
        public boolean isScanning() {
            return false;
        }

        @Override
        public boolean isPaused() {
            return false;
        }

        @Override
        public void reset() {

        }

        @Override
        public boolean isReady() {
            return false;
        }
    };
}
