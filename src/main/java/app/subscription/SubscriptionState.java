package app.subscription;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.ServiceState;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A snapshot of one SIM subscription: service state (ServiceState.STATE_*, Integer.MAX_VALUE
 * while unknown), operator and data network type. Written into JSON under "subId_<id>".
 */
public class SubscriptionState {

    public int subscriptionId;
    public int state = Integer.MAX_VALUE;
    public String networkOperator;
    public int networkType;
    /** The cells this subscription's modem sees, as of the last update. */
    public List<CellInfo> cellInfoList;

    public SubscriptionState(int subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public SubscriptionState(SubscriptionState other) {
        copyFrom(other);
    }

    /** The active subscriptions, each read once; none without READ_PHONE_STATE. */
    @SuppressLint("MissingPermission")
    public static List<SubscriptionState> loadAll(Context context) {
        List<SubscriptionState> list = new ArrayList<>();
        try {
            SubscriptionManager sm = context.getSystemService(SubscriptionManager.class);
            List<SubscriptionInfo> infos = sm == null ? null : sm.getActiveSubscriptionInfoList();
            if (infos != null) {
                for (SubscriptionInfo info : infos) {
                    SubscriptionState s = new SubscriptionState(info.getSubscriptionId());
                    s.update(context);
                    list.add(s);
                }
            }
        } catch (SecurityException e) {
            // no permission: no subscriptions
        }
        return list;
    }

    @SuppressLint("MissingPermission")
    public void update(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) return;
        tm = tm.createForSubscriptionId(subscriptionId);
        networkOperator = tm.getNetworkOperator();
        try {
            networkType = tm.getDataNetworkType();
            ServiceState serviceState = tm.getServiceState();
            state = serviceState == null ? Integer.MAX_VALUE : serviceState.getState();
            cellInfoList = tm.getAllCellInfo();
        } catch (SecurityException e) {
            state = Integer.MAX_VALUE;
        }
    }

    public static boolean hasChanged(Context context, SubscriptionState previous, SubscriptionState current) {
        return previous.state != current.state || previous.networkType != current.networkType
                || !String.valueOf(previous.networkOperator).equals(String.valueOf(current.networkOperator));
    }

    public void copyFrom(SubscriptionState other) {
        subscriptionId = other.subscriptionId;
        state = other.state;
        networkOperator = other.networkOperator;
        networkType = other.networkType;
        cellInfoList = other.cellInfoList;
    }

    public void addTo(JSONObject json) {
        try {
            JSONObject item = new JSONObject();
            item.put("State", state);
            item.put("NetworkOperator", networkOperator);
            item.put("NetworkType", networkType);
            json.put("subId_" + subscriptionId, item);
        } catch (Exception e) {
            // org.json only throws on NaN numbers
        }
    }
}
