/*
 * Optionally replaces a reported MCC and MNC with a configured pair, depending on the current LTE
 * band. When XpsConfig enables it, the constructor looks up a class and a no-argument method by
 * reflection using configured names; any failure leaves both null, which turns the override off.
 * resolveOperatorIds returns the override pair only when the input equals the configured exception
 * pair and the band read from a fresh instance equals the configured band; otherwise it returns
 * the input unchanged.
 */
package cell;

import java.lang.reflect.Method;

import app.config2.XpsConfig;
import app.diagnostics.Logger2;
import app.geo.Pair;

public class LteBandProbe {
    private final Logger2 log = Logger2.create("WPS.SPI.NetworkSharingException");

    private Class bandClass;

    private Method bandMethod;

    private void initBandApi() {
        try {
            log.debug("initializing SBM LTE Band API");
            bandClass = Class.forName(XpsConfig.getLteBandClassName());
            bandMethod = bandClass.getMethod(XpsConfig.getLteBandMethodName());
        } catch (Throwable t) {
            log.error("exception getting SBM LTE Band API", t);
            bandClass = null;
            bandMethod = null;
        }
    }

    private boolean isBandApiReady() {
        return bandClass != null && bandMethod != null;
    }

    private Integer readLteBand() {
        if (!isBandApiReady()) return null;
        try {
            // A new instance is made on every read; a result that is not an Integer throws
            // ClassCastException and, like any other failure, yields null.
            return (Integer) bandMethod.invoke(bandClass.newInstance());
        } catch (Throwable t) {
            log.error("exception in getLteBand()", t);
            return null;
        }
    }

    public LteBandProbe() {
        if (XpsConfig.isLteBandExceptionEnabled()) {
            initBandApi();
        }
    }

    public Pair<Integer, Integer> resolveOperatorIds(int mcc, int mnc) {
        if (isBandApiReady()) {
            Pair<Integer, Integer> exceptionMccMnc = XpsConfig.getLteExceptionMccMnc();
            if (mcc == exceptionMccMnc.first && mnc == exceptionMccMnc.second) {
                Integer band = readLteBand();
                if (band != null && band.equals(XpsConfig.getLteExceptionBand())) {
                    return XpsConfig.getLteOverrideMccMnc();
                }
            }
        }
        return Pair.of(mcc, mnc);
    }
}
