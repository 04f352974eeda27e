/*
 * Chooses the request factory handed to the Java HTTP client: an AndroidNetworkRequestFactory when
 * XpsConfig enables custom network support, otherwise null.
 */
package app.net;

import android.os.Build;

import app.config2.XpsConfig;
import app.diagnostics.Logger2;

final class NetworkRequestFactoryProvider {

    private static final Logger2 LOG = Logger2.create("WPS.SPI.JavaRequestFactory");

    public static RestClient.RequestFactory createFactory() {

        // The API level only feeds the log message; it does not affect the choice.
        final int sdkInt = Build.VERSION.SDK_INT;

        if (!XpsConfig.isCustomNetworkSupportEnabled()) {
            LOG.debug("custom network support is disabled");
            return null;
        }

        LOG.debug("using custom network request factory on Android API " + sdkInt);
        return new AndroidNetworkRequestFactory();
    }
}
