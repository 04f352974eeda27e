package telephony;

import android.content.Context;
import android.telephony.TelephonyManager;

import app.context.AndroidFactory;
import app.context.Context2;

import java.util.Locale;

/**
 * The device's network and SIM as the telephony service reports them: the country code used for
 * registration, and the fields of the telephony diagnostics. Getters return null where the service
 * has no value.
 */
public final class CountryResolver {

    private final TelephonyManager telephony;

    private CountryResolver(TelephonyManager telephony) {
        this.telephony = telephony;
    }

    public static CountryResolver resolve(Context2 context) {
        Context android = ((AndroidFactory) context).getContext();
        return new CountryResolver((TelephonyManager) android.getSystemService(Context.TELEPHONY_SERVICE));
    }

    /**
     * The network country, else the SIM country, in upper case.
     */
    public String getCode() {
        String code = getNetworkCountry();
        if (code == null) {
            code = getSimCountry();
        }
        return code == null ? null : code.toUpperCase(Locale.ROOT);
    }

    public String getOperator() {
        return emptyToNull(telephony.getNetworkOperatorName());
    }

    public String getMcc() {
        String operator = telephony.getNetworkOperator();
        return operator != null && operator.length() >= 5 ? operator.substring(0, 3) : null;
    }

    public String getMnc() {
        String operator = telephony.getNetworkOperator();
        return operator != null && operator.length() >= 5 ? operator.substring(3) : null;
    }

    public Integer getPhoneType() {
        return telephony.getPhoneType();
    }

    public Integer getNetworkType() {
        try {
            return telephony.getDataNetworkType();
        } catch (SecurityException e) {
            return null;
        }
    }

    public String getNetworkCountry() {
        return emptyToNull(telephony.getNetworkCountryIso());
    }

    public String getSimCountry() {
        return emptyToNull(telephony.getSimCountryIso());
    }

    public Boolean isRoaming() {
        return telephony.isNetworkRoaming();
    }

    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }
}
