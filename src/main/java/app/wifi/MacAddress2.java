package app.wifi;

/**
 * Equality, hashing and ordering all use only the numeric value parsed from the string.
 */
public final class MacAddress2 implements Comparable<MacAddress2> {
    /**
     * The value, as parsed by {@link #parseMac(String)}.
     */
    private final long value;

    /**
     * Constructs the object with the BSSID parsed from the given MAC string.
     *
     * @param mac A MAC address string, as accepted by {@link #parseMac(String)}.
     * @throws IllegalArgumentException If the string is not accepted.
     */
    public MacAddress2(String mac) {
        long parsedValue = parseMac(mac);
        // parseMac signals rejection with -1; accepted input has at most twelve hex digits and is
        // never negative.
        if (parsedValue < 0) {
            throw new IllegalArgumentException("Invalid MAC address string: " + mac);
        }
        value = parsedValue;
    }

    /**
     * Parses a MAC address, accepted formats are:
     *
     *<ul>
     *<li>Strings containing exactly 12 characters.</li>
     *<li>Other strings, from which all characters except the following are stripped out; the
     * rest must be exactly 12 characters:</li>
     * <ul>
     * <li><code>0-9</code></li>
     * <li><code>a-f</code></li>
     * <li><code>A-F</code></li>
     * </ul>
     *</ul>
     *
     * @param mac A MAC address string, see description above.
     * @return The parsed MAC, or <code>-1</code> if the input is not accepted as described.
     */
    private static long parseMac(String mac) {
        // Twelve-character input skips filtering and goes straight to parseLong, which throws
        // NumberFormatException on a non-hex character. For example "00:1A:2B:3C:4D:5E" has 17
        // characters; stripping the colons leaves 001A2B3C4D5E.
        if (mac.length() != 12) {
            StringBuilder cleaned = new StringBuilder(12);
            for (int c = 0; c < mac.length(); ++c) {
                char ch = mac.charAt(c);
                if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f') ||
                        (ch >= 'A' && ch <= 'F')) {
                    cleaned.append(ch);
                }
            }
            // Otherwise mac keeps its original length, which is not 12, so -1 is returned.
            if (cleaned.length() == 12) {
                mac = cleaned.toString();
            }
        }
        return (mac.length() == 12) ? Long.parseLong(mac, 16) : -1;
    }

    /**
     * Returns -1, 0, or 1, indicating whether this object is less than, equal to, or greater than
     * {@code other}.
     */
    @Override
    public int compareTo(MacAddress2 other) {
        // Compares explicitly rather than subtracting, so the result is always -1, 0 or 1.
        return value < other.value ? -1 : (other.value < value ? 1 : 0);
    }

    /**
     * Returns the MAC address as long value.
     *
     * @return The long value.
     */
    public long getValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof MacAddress2)) {
            return false;
        } else {
            return value == ((MacAddress2)other).value;
        }
    }

    @Override
    public int hashCode() {
        // Folds the high and low words together; equal values always give equal hashes.
        return (int)(value >>> 32) ^ (int)value;
    }

    @Override
    public String toString() {
        // Masks to 48 bits and pads to twelve uppercase hex digits, e.g. value 0x1A2B3C4D5E prints
        // as 001A2B3C4D5E.
        return String.format("%012X", value & 0xFFFFFFFFFFFFl);
    }
}
