package tiling.cache;

import app.time.Timestamp;

import app.diagnostics.Logger2;

import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * {@code TileInfo} instances identify a tile by its name, level, radio type, label and whether
 * it is a user tile.
 */
public final class TileInfo  {
    private final String name;
    private final int level;
    private final long timestamp;
    private final boolean user;

    private final String label;
    private final boolean hidden;
    private final RadioType radioType;
    private final Integer weight;

    /**
     * Starts as null and takes no part in equals or hashCode.
     */
    private Timestamp details;

    /**
     * Create a {@code TileInfo} with a {@link #name}, {@link #level}, {@link #timestamp},
     * {@link #radioType}, whether it is a {@link #user} tile, a {@link #label}, whether it is
     * {@link #hidden} and a {@link #weight}.
     */
    private TileInfo(String name, int level, long timestamp, RadioType radioType,
                     boolean user, String label,
                     boolean hidden, Integer weight) {
        this.name = name;
        this.level = level;
        this.timestamp = timestamp;
        this.radioType = radioType;
        this.user = user;
        this.label = label;
        this.hidden = hidden;
        this.weight = weight;
        this.details = null;
    }

    /**
     * Create a {@code TileInfo} whose label has an empty prefix.
     */
    public static TileInfo create(String name, int level, long timestamp, RadioType radioType,
                                  boolean user, String label, Integer weight) {
        // An empty prefix still leaves the separating space, so label "x" is stored as " x".
        return new TileInfo(name, level, timestamp, radioType, user, joinLabel(label, ""), false, weight);
    }

    /**
     * Create a {@code TileInfo} whose label is prefixed with the trimmed {@code prefix}.
     */
    public static TileInfo createTrimmed(String name, int level, long timestamp, RadioType radioType,
                                         boolean user, String prefix, String label, Integer weight) {
        // Example: prefix "  ab " and label "x" give "ab x".
        return new TileInfo(name, level, timestamp, radioType, user, joinLabel(label, prefix.trim()), false, weight);
    }

    /**
     * Combines a {@code label} and a {@code prefix} into a single {@link String}.
     */
    private static String joinLabel(String label, String prefix) {
        return prefix + " " + label;
    }

    /**
     * Converts information within this instance about {@code user}, {@link #isCellular()} and
     * {@link #name} to a {@link String}.
     */
    public String toKey() {
        // Example: a user LTE tile named "n" gives "user_lte_n"; a non-user AP tile gives just
        // "n". Level, label and hidden are not part of the key, so tiles that are unequal by
        // equals can share a key.
        return  ( user ? "user_" : ""    ) +
                ( isCellular() ? radioType + "_" : ""    ) +
                name;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Checks for a {@link TileInfo} equality by comparison with known type {@link TileInfo}.
     * <br>
     * {@link #timestamp}, {@link #weight} and {@link #details} are not used in comparison.
     *
     * @return Whether a {@link TileInfo} matches a typed {@link TileInfo}.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TileInfo)) return false;
        TileInfo that = (TileInfo)other;

        // Must use the same fields as hashCode; timestamp, weight and details are left out of
        // both.
        return this.user == that.user
                && this.hidden == that.hidden
                && this.radioType == that.radioType
                && this.level == that.level
                && this.name.equals(that.name)
                && this.label.equals(that.label);
    }

    public boolean isCellular() {
        return RadioType.nonAp.contains(radioType);
    }

    @Override
    public int hashCode() {
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        int result = 17 * 37 + (user ? 1231 : 1237);
        result = result * 37 + (hidden ? 1231 : 1237);
        result = result * 37 + radioType.hashCode();
        result = result * 37 + level;
        result = result * 37 + name.hashCode();
        result = result * 37 + label.hashCode();
        return result;
    }

    /**
     * Return a printable {@code String} representation of a {@code TileInfo}, made of its
     * {@link #toKey() key} and its level.
     */
    @Override
    public String toString() {
        return toKey() + "_" + level;
    }

    public enum RadioType {
        AP, GSM, UMTS, LTE, NR;

        public static final Set<RadioType> apOnly =
                Collections.unmodifiableSet(EnumSet.of(AP));

        public static final Set<RadioType> nonAp =
                Collections.unmodifiableSet(
                        EnumSet.complementOf(EnumSet.copyOf(apOnly)));

        private static final RadioType[] allValues = RadioType.values();

        private final String lowerName;

        RadioType() {
            this.lowerName = name().toLowerCase();
        }

        @Override
        public String toString() {
            // The lower-case name is what toKey writes, e.g. "lte".
            return lowerName;
        }
    }

    public static Comparator<TileInfo> levelDescending =
            new Comparator<TileInfo>() {
                @Override
                public int compare(TileInfo tileOne, TileInfo tileTwo) {
                    // compare(a level 3 tile, a level 7 tile) returns 4, so the level 7 tile sorts
                    // first.
                    return tileTwo.getLevel() - tileOne.getLevel();
                }
            };

    private static final Pattern spacePattern = Pattern.compile(" ");
    private static final Pattern underscorePattern = Pattern.compile("_");
    private static final Pattern dotPattern = Pattern.compile("\\.");

    private static final Logger2 logger = Logger2.create("WPS.API.TileInfo");
}
