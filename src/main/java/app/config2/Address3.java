/*
 * Describes which street-address lookup a request wants and whether it includes a time zone, as an
 * immutable serializable value. NO_ADDRESS, the no-lookup value without time zone, marks a request
 * for nothing; equality compares the lookup by identity plus the flag.
 */
package app.config2;

import java.io.Serializable;

public class Address3 implements Serializable {

    public static final Address3 NO_ADDRESS = new Address3(StreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP, false);

    public final StreetAddressLookup lookup;
    public final boolean timeZone;

    public Address3(StreetAddressLookup lookup, boolean includeTimeZone) {
        this.lookup = lookup;
        this.timeZone = includeTimeZone;
    }

    public boolean isNoAddress() {
        // Uses value equality, so any instance built with the no-lookup value and false counts,
        // not just the shared constant.
        return equals(NO_ADDRESS);
    }

    /**
     * True when a street address or time zone is asked for.
     */
    public boolean isEnabled() {
        return !isNoAddress();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Address3))
            return false;
        Address3 address = (Address3)obj;
        return timeZone == address.timeZone && lookup == address.lookup;
    }

    @Override
    public int hashCode() {
        return lookup.hashCode() * 31 + (timeZone ? 1 : 0);
    }

    @Override
    public String toString() {
        return lookup + " address" + (timeZone ? " with tz" : "");
    }

}
