package app.neighbor;

import android.content.Context;
import android.os.Build;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

import app.subscription.SubscriptionState;

/**
 * The service state of each subscription: operator, channel and duplex mode last read, ticks in
 * roaming and with manual network selection.
 */
public class ServiceStateModule extends SubscriptionModule {

    public ServiceStateModule(Context context) {
        super(context, "ServiceState");
    }

    @Override
    protected void sample(SubscriptionState state, JSONObject values) throws Exception {
        TelephonyManager tm = telephony(state);
        if (tm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        ServiceState serviceState;
        try {
            serviceState = tm.getServiceState();
        } catch (SecurityException e) {
            return;
        }
        if (serviceState == null) return;

        values.put("OperatorName", serviceState.getOperatorAlphaLong());
        values.put("OperatorNumeric", serviceState.getOperatorNumeric());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            values.put("ChannelNumber", serviceState.getChannelNumber());
            values.put("DuplexMode", serviceState.getDuplexMode());
        }
        if (serviceState.getRoaming())
            count(values, "roaming_tim");
        if (serviceState.getIsManualSelection())
            count(values, "manual_sel_tim");
    }
}
