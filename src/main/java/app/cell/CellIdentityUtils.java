package app.cell;

import android.os.Build;
import android.telephony.CellIdentityTdscdma;

/**
 * Channel numbers that the cell identity classes give only on some releases.
 */
public class CellIdentityUtils {

    /** The TD-SCDMA UARFCN (from Q on), otherwise Integer.MAX_VALUE (unknown). */
    public static int getUarfcn(CellIdentityTdscdma identity) {
        if (identity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return identity.getUarfcn();
        }
        return Integer.MAX_VALUE;
    }
}
