package location;

import app.diagnostics.Logger2;
import app.scheduler.TaskExecutor;
import cell.CellAdapter;
import cell.CellException;
import cell.CellMeasurement;
import app.geo.Listenable;
import app.geo.ItemListener;
import app.context.Context2;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the cell adapter and performs periodic cell scans.
 *
 * <p>The {@link CellScanner.Listener} gets invoked with the collected cells after each event
 * received from the cell.
 */
public class CellScanner implements ItemListener {
    private final TaskExecutor handler;
    private boolean enabled;
    /**
     * The checks are layered: isNeeded requires isAllowed, which requires isEnabled, which
     * requires isCreated.
     */
    private boolean allowed;
    private boolean needed;
    private long scanPeriod;
    private final Listener listener;
    private final CellAdapter cell;
    private final Logger2 log = Logger2.create("WPS.API.v2.CellScanner");
    /**
     * A single instance is used, so handler.cancel(periodicScan) removes any posted run.
     */
    private final Runnable periodicScan = new Runnable() {
        @Override public void run() {
            runPeriodicScan();
        }
    };

    private CellAdapter createCell(Context2 ctx, boolean lowPower) {
        // When lowPower is false the adapter stays null, and every setter and query then returns
        // early or false.
        enabled = lowPower;
        if (!lowPower) {
            log.debug("cell is permanently disabled");
            return null;
        }
        try {
            CellAdapter result = CellAdapter.create(ctx);
            // Events are subscribed only when a listener exists, because onItemReady calls the
            // listener unconditionally.
            if (listener != null){
                result.setListener(this);
            }
            log.debug("cell created");
            return result;
        } catch (CellException e) {
            log.debug("failed to create cell", e);
            return null;
        }
    }

    private void startScan() {
        TaskExecutor.setInstance(handler);
        if (!cell.startScan2(false)) {
            log.error("failed to start scan");
        } else {
            log.debug("cell scan started");
        }
    }

    private void runPeriodicScan() {
        TaskExecutor.setInstance(handler);
        // A scanPeriod of zero or less means passive mode. stopScanning sets it to -1, which ends
        // the chain.
        if (scanPeriod <= 0) {
            // Passive mode.
            return;
        }
        log.debug("updating periodic scanning");
        // Drop any run still queued so only one chain remains.
        handler.cancel(periodicScan);
        // The loop stops without reposting. setAllowed, setEnabled and setNeeded call back here to
        // resume it.
        if (!isNeeded()) {
            log.debug("pausing periodic scanning (cell is not needed)");
            return;
        }
        log.debug("initiating a scan");
        startScan();
        // The next run is posted only after a scan starts, so every run of the chain stays gated
        // by isNeeded().
        handler.postDelayed(periodicScan,  scanPeriod);
    }

    /**
     * Constructs an instance.
     *
     * @param ctx the context
     * @param listener listener for scan events, optional
     * @param handler task executor
     * @param lowPower {@code true} if cell will be enabled, {@code false} to disable it permanently
     */
    public CellScanner(Context2 ctx, Listener listener,
            TaskExecutor handler, boolean lowPower) {
        this.listener = listener;
        this.handler = handler;
        this.allowed = true;
        this.needed = true;
        this.cell = createCell(ctx, lowPower);
    }

    /**
     * Sets whether cell is allowed.
     *
     * @param allowed {@code true} if cell is allowed
     */
    public void setAllowed(boolean allowed) {
        TaskExecutor.setInstance(handler);
        if (!isCreated() || this.allowed == allowed) {
            return;
        }
        log.debug("cell allowed state changed: " + allowed);
        this.allowed = allowed;
        runPeriodicScan();
    }

    /**
     * Sets the desired interval for scanning. Zero or negative values are not accepted (passive
     * mode). Any positive value restarts periodic scanning with the new period.
     *
     * @param period in ms for the new period, or zero or negative value for passive mode
     * @return {@code true} if this call was accepted
     */
    public boolean requestPeriodicScan(long period) {
        TaskExecutor.setInstance(handler);
        if (!isCreated()) {
            return false;
        }
        // A rejected period leaves scanPeriod and any posted scan untouched. Only stopScanning()
        // stops it.
        if (period <= 0 ) {
            log.debug("switching to passive mode");
            return false;
        }
        // Cancel posted runs if any.
        stopScanning();
        log.debug("requested scanning with period: " + period);
        // Make sure we use the new period.
        scanPeriod = period;
        runPeriodicScan();
        return true;
    }

    @Override
    public void onItemReady(Listenable event) {
        log.debug("received event from cell");
        // Cells are collected on the handler thread, not on the thread that delivered the adapter
        // event.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onCellsScanned(collectCells());
        }});
    }

    /**
     * Sets whether cell is enabled.
     *
     * @param enabled {@code true} to enable, {@code false} otherwise.
     */
    public void setEnabled(boolean enabled) {
        TaskExecutor.setInstance(handler);
        if (!isCreated() || this.enabled == enabled) {
            return;
        }
        log.debug("cell enabled state changed: " + enabled);
        this.enabled = enabled;
        runPeriodicScan();
    }

    public List<CellMeasurement> collectCells() {
        TaskExecutor.setInstance(handler);
        List<CellMeasurement> cells = new ArrayList<>();
        // This returns an empty list, never null, when the cell is not allowed.
        if (isAllowed()) {
            cell.copyCells(cells);
        }
        return cells;
    }

    /**
     * Sets whether the radio should use a low-power mode.
     *
     * @param low {@code true} to enable, {@code false} to disable
     */
    public void setActive(boolean active) {
        TaskExecutor.setInstance(handler);
        if (!isCreated()) {
            return;
        }
        // Logging is muted while inactive.
        log.setMuted(!active);
        cell.setActive(active);
    }

    /**
     * Sets whether the cell is needed for location calculation. Periodic scanning pauses while
     * the cell is not needed.
     *
     * @param needed {@code true} if the cell is needed
     */
    public void setNeeded(boolean needed) {
        TaskExecutor.setInstance(handler);
        if (!isCreated() || this.needed == needed) {
            return;
        }
        log.debug("cell needed state changed: " + needed);
        this.needed = needed;
        runPeriodicScan();
    }


    /**
     * @return {@code true} if cell is allowed.
     */
    public boolean isAllowed() {
        TaskExecutor.setInstance(handler);
        if (!isEnabled()) {
            return false;
        }
        if (!allowed) {
            log.warn("cell is not allowed");
            return false;
        }
        return true;
    }

    /**
     * @return {@code true} if cell is enabled.
     */
    public boolean isEnabled() {
        TaskExecutor.setInstance(handler);
        if (!isCreated()) {
            return false;
        }
        if (!enabled) {
            log.warn("cell is not enabled");
            return false;
        }
        return true;
    }

    /**
     * @return {@code true} if cell was created successfully.
     */
    public boolean isCreated() {
        if (cell == null) {
            return false;
        }
        return true;
    }

    /**
     * @return {@code true} if cell is needed for location calculation.
     */
    public boolean isNeeded() {
        TaskExecutor.setInstance(handler);
        if (!isAllowed()) {
            return false;
        }
        if (!needed) {
            log.warn("cell is not needed");
            return false;
        }
        return true;
    }

    /**
     * Opens the cell in case if it is created and not already open.
     *
     * @return {@code true} if cell is opened or was already open.
     */
    public boolean openCell() {
        TaskExecutor.setInstance(handler);
        if (!isCreated()) {
            return false;
        }
        if (cell.isOpen()) {
            return true;
        }
        try {
            cell.open();
            log.debug("cell opened");
            return true;
        } catch (CellException e) {
            log.error("failed to open cell", e);
            return false;
        }
    }

    /**
     * Cancels scheduled runs if any.
     */
    public void stopScanning() {
        TaskExecutor.setInstance(handler);
        if (!isCreated()) {
            return;
        }
        // Already passive: there is no posted run to cancel.
        if (scanPeriod <= 0) {
            return;
        }
        log.debug("requested to stop scanning");
        // The -1 also makes a run already executing return before it reposts.
        scanPeriod = -1;
        handler.cancel(periodicScan);
    }

    public interface Listener {
        void onCellsScanned(List<CellMeasurement> cells);
    }
 }
