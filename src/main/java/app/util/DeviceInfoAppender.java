package app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.bradania.android.sdk.Public.EDebug;

import org.json.JSONObject;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Device fields of the logC record beside those ProbeCommandsManager writes itself (Brand, Device,
 * Hardware, BuildId, DeviceInfo): model, screen, memory, locale and time zone.
 */
public class DeviceInfoAppender {

    public static void appendDeviceInfo(Context context, JSONObject map) {
        try {
            map.put("Manufacturer", Build.MANUFACTURER);
            map.put("Model", Build.MODEL);
            map.put("Product", Build.PRODUCT);
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            map.put("ScreenSize", metrics.widthPixels + "x" + metrics.heightPixels);
            map.put("ScreenDensity", metrics.densityDpi);
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                map.put("TotalRAM", memoryInfo.totalMem);
            }
            map.put("Locale", Locale.getDefault().toString());
            map.put("TimeZone", TimeZone.getDefault().getID());
        } catch (Exception e) {
            EDebug.l(e);
        }
    }
}
