package app.wifi;

import android.net.wifi.WifiManager;

import app.config2.XpsConfig;
import app.diagnostics.Logger2;
import app.scheduler.HandlerExecutor;

/**
 * Enables Wi-Fi when requested and disables it again once no request is pending, if it was enabled
 * here. States that are still changing are examined again later.
 */
class WifiStateManager {
    private final Logger2 LOG = Logger2.create("WPS.SPI.WifiStateManager");

    /**
     * The Wi-Fi manager passed with the latest request.
     */
    private WifiManager wifiManager;

    /**
     * True if we had to enable Wi-Fi, and thus are ready to disable it later if necessary.
     */
    private boolean wifiEnabledByUs;

    /**
     * Number of enable requests. While this is nonzero, state updates try to enable Wi-Fi;
     * otherwise they try to disable it.
     */
    private int enableCount;

    /**
     * True when Wi-Fi has been enabled before, meaning that we should not attempt at enabling it
     * anymore.
     */
    private boolean hasEnabledBefore;

    /**
     * Number of scheduled state updates that have not run yet.
     */
    private int pendingUpdates;

    /**
     * Tries to enable Wi-Fi if it is requested and has not been enabled before.
     */
    private ToggleResult tryEnable() {
        // hasEnabledBefore is cleared only in acquire, when enableCount goes from 0 to 1.
        if (hasEnabledBefore) {
            LOG.debug("has been enabled before, so don't want to try again");
            return ToggleResult.DONE;
        }

        if (enableCount < 1) {
            LOG.debug("we don't want to enable wifi anymore");
            return ToggleResult.DONE;
        }

        switch (wifiManager.getWifiState()) {
            case WifiManager.WIFI_STATE_ENABLING:
                LOG.debug("wifi is enabling");
                hasEnabledBefore = true;
                return ToggleResult.DONE;
            case WifiManager.WIFI_STATE_ENABLED:
                LOG.debug("wifi is enabled");
                hasEnabledBefore = true;
                return ToggleResult.DONE;
            case WifiManager.WIFI_STATE_DISABLING:
                LOG.debug("wifi is disabling, will enable later");
                // Wi-Fi is turning off without our doing, so it is not marked as ours to disable
                // later.
                wifiEnabledByUs = false;
                return ToggleResult.BUSY;
            case WifiManager.WIFI_STATE_DISABLED:
                LOG.debug("wifi is disabled, will enable");
                try {
                    // setWifiEnabled reports whether the request was accepted; only an accepted
                    // request marks Wi-Fi as ours and stops further attempts.
                    wifiEnabledByUs = wifiManager.setWifiEnabled(true);
                    hasEnabledBefore = wifiEnabledByUs;
                } catch (Throwable t) {
                    LOG.debug("couldn't enable wifi", t);
                    wifiEnabledByUs = false;
                }
                return wifiEnabledByUs ? ToggleResult.DONE : ToggleResult.ERROR;
            default:
                return ToggleResult.DONE;
        }
    }

    /**
     * Tries to disable Wi-Fi, if we did enable it, nobody needs it anymore, and, unless configured
     * otherwise, the manager doesn't report a Wi-Fi connection.
     */
    private ToggleResult tryDisable() {
        if (!wifiEnabledByUs) {
            LOG.debug("we didn't enable wifi");
            return ToggleResult.DONE;
        }

        if (enableCount > 0) {
            LOG.debug("we don't want to disable wifi anymore");
            return ToggleResult.DONE;
        }

        // With the config flag off, an active connection keeps Wi-Fi on and also drops ownership,
        // so later updates will not disable it.
        if (!XpsConfig.isDisableWifiIfConnected()
                && AndroidWifiAdapter.isConnectedToAp(wifiManager.getConnectionInfo())) {
            LOG.debug("wifi is connected, won't disable");
            wifiEnabledByUs = false;
            return ToggleResult.DONE;
        }

        switch (wifiManager.getWifiState()) {
            case WifiManager.WIFI_STATE_ENABLING:
                LOG.debug("wifi is enabling, will disable later");
                return ToggleResult.BUSY;
            case WifiManager.WIFI_STATE_ENABLED:
                LOG.debug("wifi is enabled, will disable");
                try {
                    // Ownership is dropped below even if this call throws, so a failed disable is
                    // not retried.
                    wifiManager.setWifiEnabled(false);
                } catch (Throwable t) {
                    LOG.debug("couldn't disable wifi", t);
                }
                wifiEnabledByUs = false;
                return ToggleResult.DONE;
            case WifiManager.WIFI_STATE_DISABLING:
                LOG.debug("wifi is disabling");
                wifiEnabledByUs = false;
                return ToggleResult.DONE;
            case WifiManager.WIFI_STATE_DISABLED:
                LOG.debug("wifi is disabled");
                wifiEnabledByUs = false;
                return ToggleResult.DONE;
            default:
                wifiEnabledByUs = false;
                return ToggleResult.DONE;
        }
    }

    /**
     * Schedules a state update in one second, unless one is already pending.
     */
    private void scheduleUpdate(boolean retry) {
        // Only one update is queued at a time; a request made while one is pending is dropped,
        // including its retry flag.
        if (pendingUpdates > 0) {
            LOG.debug("update already scheduled");
            return;
        }

        final boolean finalRetry = retry;
        HandlerExecutor.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs later on the handler thread, so it takes the same monitor as the
                // synchronized acquire before touching state.
                synchronized (WifiStateManager.this) {
                    --pendingUpdates;
                    updateState(finalRetry);
                }
            }
        }, 1000);

        // Callers hold the monitor, so the runnable cannot decrement before this increment.
        ++pendingUpdates;
        LOG.debug("state update scheduled");
    }

    /**
     * Try to enable and disable Wi-Fi on present/past state and schedule asynchronous state update
     * if necessary.
     */
    private void updateState(boolean retry) {
        // While any enable request is counted, updates only ever try to enable, never disable.
        ToggleResult result = enableCount > 0 ? tryEnable() : tryDisable();
        if (LOG.isDebugEnabled()) {
            LOG.debug("updateState: result=" + result + " retry=" + retry);
        }

        // BUSY keeps retrying every second; ERROR gets exactly one more attempt, scheduled with
        // retry false, so it never reschedules.
        if (result != ToggleResult.DONE && retry) {
            scheduleUpdate(result == ToggleResult.BUSY);
        }
    }

    /**
     * Acquires (or reacquires) the given Wi-Fi manager and updates the state which, depending on
     * the requests, will either enable Wi-Fi or try disabling it.
     *
     * @param manager Manager to acquire.
     * @param retry True to count a new enable request and to retry unfinished updates later.
     */
    private synchronized void acquire(WifiManager manager, boolean retry) {
        // The latest manager replaces the previous one for every later update, including one
        // already scheduled.
        wifiManager = manager;
        if (retry) {
            // Only the first request clears hasEnabledBefore; later ones leave it set, so Wi-Fi is
            // not forced on again.
            if (enableCount++ == 0) {
                hasEnabledBefore = false;
            } else {
                LOG.debug("wifi already enabled once");
            }
        }
        // reenable2 relies on an earlier enable2; with assertions enabled this fails if none
        // happened.
        assert enableCount > 0;
        updateState(retry);
    }

    /**
     * Requests Wi-Fi to be enabled and tries to enable it.
     */
    public void enable2(WifiManager manager) {
        LOG.debug("enable()");
        acquire(manager, true);
    }

    /**
     * Examines the Wi-Fi state again without a new enable request.
     */
    public void reenable2(WifiManager manager) {
        LOG.debug("reenable()");
        acquire(manager, false);
    }

    /**
     * DONE ends the update cycle, BUSY means the state is still changing and is examined again,
     * ERROR means enabling was refused or threw.
     */
    private enum ToggleResult {
        DONE,
        BUSY,
        ERROR
    }
}
