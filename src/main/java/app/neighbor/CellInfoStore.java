package app.neighbor;

import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;

import java.util.List;

import org.json.JSONObject;

import app.subscription.SubscriptionState;

/**
 * Keeps the serving cell of each subscription from its cell info list and counts how often it
 * changed and how many cells were visible.
 */
public class CellInfoStore extends SubscriptionModule {

    public CellInfoStore(Context context) {
        super(context, "CellInfo");
    }

    @Override
    protected void sample(SubscriptionState state, JSONObject values) throws Exception {
        List<CellInfo> cells = state.cellInfoList;
        if (cells == null || cells.isEmpty()) return;

        accumulate(values, "VisibleCells", cells.size());

        for (CellInfo cell : cells) {
            if (!cell.isRegistered()) continue;
            String serving = identity(cell);
            if (serving == null) break;
            String last = values.optString("ServingCell", null);
            if (last != null && !last.equals(serving))
                count(values, "cell_changes");
            values.put("ServingCell", serving);
            break;
        }
    }

    private static String identity(CellInfo cell) {
        if (cell instanceof CellInfoLte) return ((CellInfoLte) cell).getCellIdentity().toString();
        if (cell instanceof CellInfoGsm) return ((CellInfoGsm) cell).getCellIdentity().toString();
        if (cell instanceof CellInfoWcdma) return ((CellInfoWcdma) cell).getCellIdentity().toString();
        if (cell instanceof CellInfoCdma) return ((CellInfoCdma) cell).getCellIdentity().toString();
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? cell.getCellIdentity().toString() : null;
    }

    @Override
    protected void complete(JSONObject values) throws Exception {
        average(values, "VisibleCells");
        // the identity text serves only to detect changes
        values.remove("ServingCell");
    }
}
