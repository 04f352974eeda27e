package app.neighbor;

import android.content.Context;
import android.os.Build;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.List;

import org.json.JSONObject;

import app.subscription.SubscriptionState;

/**
 * Signal of each subscription's serving radio: level (0 to 4) and dBm as min/avg/max, from Q on.
 */
public class SignalModule extends SubscriptionModule {

    public SignalModule(Context context) {
        super(context, "Signal");
    }

    @Override
    protected void sample(SubscriptionState state, JSONObject values) throws Exception {
        TelephonyManager tm = telephony(state);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        SignalStrength signal = tm == null ? null : tm.getSignalStrength();
        if (signal == null) return;

        accumulate(values, "SignalLevel", signal.getLevel());

        List<CellSignalStrength> strengths = signal.getCellSignalStrengths();
        if (!strengths.isEmpty() && strengths.get(0).getDbm() != Integer.MAX_VALUE)
            accumulate(values, "SignalDbm", strengths.get(0).getDbm());
    }

    @Override
    protected void complete(JSONObject values) throws Exception {
        average(values, "SignalLevel");
        average(values, "SignalDbm");
    }
}
