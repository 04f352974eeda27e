package app.neighbor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import org.json.JSONObject;

import app.subscription.SubscriptionState;

/**
 * Battery during the interval from the sticky battery broadcast: level and temperature as
 * min/avg/max, and ticks on a charger.
 */
public class BatteryModule extends SubscriptionModule {

    public BatteryModule(Context context) {
        super(context, "Battery");
    }

    @Override
    protected void sample(SubscriptionState state, JSONObject values) throws Exception {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) return;

        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        if (level >= 0 && scale > 0)
            accumulate(values, "BatteryLevel", level * 100 / scale);

        int temperature = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
        if (temperature != Integer.MIN_VALUE)
            accumulate(values, "BatteryTemp", temperature);

        if (battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0)
            count(values, "charging_tim");
    }

    @Override
    protected void complete(JSONObject values) throws Exception {
        average(values, "BatteryLevel");
        average(values, "BatteryTemp");
    }
}
