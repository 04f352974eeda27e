package app.wifi;

/**
 * Indicates mode for Wi-Fi ranging.
 */
public enum RangingMode
{
    /**
     * Declaration order fixes ordinal values; reordering constants changes them.
     */
    DEFAULT, TWO_SIDED, ONE_SIDED;
}
