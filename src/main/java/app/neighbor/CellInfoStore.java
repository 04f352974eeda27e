package app.neighbor;

import android.content.Context;
import android.telephony.CellInfo;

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
            String serving = cell.getCellIdentity().toString();
            String last = values.optString("ServingCell", null);
            if (last != null && !last.equals(serving))
                count(values, "cell_changes");
            values.put("ServingCell", serving);
            break;
        }
    }

    @Override
    protected void complete(JSONObject values) throws Exception {
        average(values, "VisibleCells");
        // the identity text serves only to detect changes
        values.remove("ServingCell");
    }
}
