package app.config2;

/**
 * An enumeration of street address lookup options.
 */
public enum StreetAddressLookup
{
    /**
     * No street address information should be returned.
     *
     */
    WPS_NO_STREET_ADDRESS_LOOKUP("none"),

    /**
     * Limited street address information should be returned.
     *
     */
    WPS_LIMITED_STREET_ADDRESS_LOOKUP("limited"),

    /**
     * Full street address information should be returned.
     *
     */
    WPS_FULL_STREET_ADDRESS_LOOKUP("full");

    StreetAddressLookup(String name)
    {
        this.name = name;
    }

    /**
     * Returns the short form ("none", "limited", "full"), which getLocation puts in telemetry;
     * name() still gives the constant name.
     */
    @Override
    public String toString() { return name; }

    private String name;
}
