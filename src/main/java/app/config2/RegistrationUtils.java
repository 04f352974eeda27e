/*
 * Static helpers that get the country code and device ID from the platform and unpack a
 * registration key. Each logs and returns null instead of throwing on missing or failed input.
 */
package app.config2;

import codec.Decoder;
import device.DeviceInfo;
import app.context.Context2;
import java.io.ByteArrayInputStream;
import java.util.zip.InflaterInputStream;
import telephony.CountryResolver;
import app.diagnostics.Logger2;

public class RegistrationUtils {

    private static final Logger2 LOG = Logger2.create("WPS.API.RegistrationUtils");

    /**
     * Any Throwable, including one from the resolver, becomes a logged warning and null, as does
     * an empty code.
     */
    public static String getCountryCode(Context2 context) {
        try {
            String countryCode = CountryResolver.resolve(context).getCode();
            if (countryCode == null || countryCode.length() == 0) {
                LOG.warn("country code is unavailable");
                return null;
            }
            return countryCode;
        } catch (Throwable th) {
            LOG.warn("failed to retrieve country code", th);
            return null;
        }
    }

    // the key decodes to deflated text of three tab-separated fields; the first must be "1", the third is returned
    public static String decodeKey(String key) {
        try {
            Decoder decoder = Decoder.create();
            byte[] bytes = decoder.decode(key.getBytes());
            // Only one read is made into this 512-byte buffer, so at most the first 512 inflated
            // bytes are split, or fewer if the stream returns less.
            byte[] buf = new byte[512];
            InflaterInputStream is = new InflaterInputStream(new ByteArrayInputStream(bytes));
            try {
                int n = is.read(buf);
                // -1 means the inflated stream is empty.
                if (n == -1)
                    return null;
                String s = new String(buf, 0, n);
                String[] parts = s.split("\t");
                if (parts.length != 3)
                    return null;
                if (!parts[0].equals("1"))
                    return null;
                return parts[2];
            } finally {
                // Closed in finally, so the inflater is released on every early return.
                is.close();
            }
        } catch (Throwable th) {
            LOG.error("failed to decode key", th);
            return null;
        }
    }

    public static String getDeviceId(Context2 context) {
        String deviceId = DeviceInfo.getInstance().getAndroidId(context);
        if (deviceId == null || deviceId.length() == 0) {
            LOG.warn("bad device ID");
            return null;
        }
        return deviceId;
    }

}
