package app.module;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.subscription.SubscriptionState;

/**
 * TelephonyManager access per SIM: the default one, the one of the default data subscription,
 * and one per active subscription.
 */
public class TelephonyProvider {

    private static final TelephonyProvider instance = new TelephonyProvider();

    public static TelephonyProvider getInstance() {
        return instance;
    }

    public TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** The manager of the default data subscription, else the default one. */
    public TelephonyManager getActiveTelephonyManager(Context context) {
        TelephonyManager tm = getTelephonyManager(context);
        Integer subId = getDefaultDataSubId();
        return tm != null && subId != null ? tm.createForSubscriptionId(subId) : tm;
    }

    @SuppressLint("MissingPermission")
    public List<TelephonyManager> getTelephonyManagers(Context context) {
        List<TelephonyManager> list = new ArrayList<>();
        TelephonyManager tm = getTelephonyManager(context);
        if (tm == null) return list;
        try {
            SubscriptionManager sm = context.getSystemService(SubscriptionManager.class);
            List<SubscriptionInfo> infos = sm == null ? null : sm.getActiveSubscriptionInfoList();
            if (infos != null) {
                for (SubscriptionInfo info : infos) {
                    list.add(tm.createForSubscriptionId(info.getSubscriptionId()));
                }
            }
        } catch (SecurityException e) {
            // Without READ_PHONE_STATE only the default manager is known.
        }
        if (list.isEmpty()) list.add(tm);
        return list;
    }

    private static Integer valid(int subId) {
        return subId == SubscriptionManager.INVALID_SUBSCRIPTION_ID ? null : subId;
    }

    public Integer getDefaultSubId() {
        return valid(SubscriptionManager.getDefaultSubscriptionId());
    }

    public Integer getDefaultDataSubId() {
        return valid(SubscriptionManager.getDefaultDataSubscriptionId());
    }

    public Integer getPhoneCount(Context context) {
        TelephonyManager tm = getTelephonyManager(context);
        return tm == null ? null : tm.getActiveModemCount();
    }

    /**
     * True when a default subscription (voice or data) is not among the loaded ones, as after a
     * SIM change.
     */
    public boolean hasSubscriptionChanged(List<SubscriptionState> subscriptions) {
        Integer[] defaults = {getDefaultSubId(), getDefaultDataSubId()};
        for (Integer subId : defaults) {
            if (subId == null) continue;
            boolean known = false;
            for (SubscriptionState s : subscriptions) {
                known |= s.subscriptionId == subId;
            }
            if (!known) return true;
        }
        return false;
    }

    /** One object per active subscription under "subId_<id>", with its operators and country. */
    @SuppressLint("MissingPermission")
    public static JSONObject getSubscriptionsJson(Context context) {
        JSONObject result = new JSONObject();
        try {
            SubscriptionManager sm = context.getSystemService(SubscriptionManager.class);
            List<SubscriptionInfo> infos = sm == null ? null : sm.getActiveSubscriptionInfoList();
            TelephonyManager tm = getInstance().getTelephonyManager(context);
            if (infos == null || tm == null) return result;
            for (SubscriptionInfo info : infos) {
                TelephonyManager subTm = tm.createForSubscriptionId(info.getSubscriptionId());
                JSONObject item = new JSONObject();
                item.put("SubscriptionId", info.getSubscriptionId());
                item.put("SimSlotIndex", info.getSimSlotIndex());
                item.put("NetworkOperator", subTm.getNetworkOperator());
                item.put("SimOperator", subTm.getSimOperator());
                item.put("CountryIso", subTm.getNetworkCountryIso());
                item.put("Roaming", subTm.isNetworkRoaming());
                result.put("subId_" + info.getSubscriptionId(), item);
            }
        } catch (Exception e) {
            // No permission or no telephony: no subscriptions.
        }
        return result;
    }
}
