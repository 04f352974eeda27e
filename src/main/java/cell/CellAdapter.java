package cell;

import java.util.List;

import app.config2.XpsConfig;
import app.context.Context2;
import app.geo.AbstractListenable;

/**
 * Reads the device's cells. The listener is told each time a fresh set of cells can be collected.
 */
public abstract class CellAdapter extends AbstractListenable {

    /**
     * Creates the adapter that the "CellAdapterType" setting names; "auto" is the telephony
     * adapter of API 24 and later, the only one built.
     */
    public static CellAdapter create(Context2 context) throws CellException {
        String type = XpsConfig.getCellAdapterType();
        if (!"auto".equals(type)) {
            throw new CellException("unsupported cell adapter type: " + type);
        }
        return new NougatCellAdapter(context);
    }

    protected abstract CellAdapter createAdapter(Context2 context);

    /** Replaces the contents of result with the latest cells. */
    public abstract void copyCells(List<CellMeasurement> result);

    public abstract void setActive(boolean active);

    /** Asks the radio for fresh cells; the listener is told when they arrive. */
    public abstract boolean startScan2(boolean force);

    public abstract boolean isOpen();

    public abstract void open() throws CellException;

    protected void notifyCellsUpdated() {
        notifyListener();
    }
}
