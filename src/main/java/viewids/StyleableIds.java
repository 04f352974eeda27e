/*
 * Integer constants: positions 0 to 4 into the five-entry ATTRS array, and position 0 into each of
 * the one-entry arrays GROUP_ATTRS and OTHER_ATTRS.
 */
package viewids;

public final class StyleableIds {
   public static final int INDEX_0 = 0;
   public static final int INDEX_1 = 1;
   public static final int INDEX_2 = 2;
   public static final int INDEX_3 = 3;
   public static final int INDEX_4 = 4;
   public static final int GROUP_ATTRS_INDEX = 0;
   public static final int OTHER_ATTRS_INDEX = 0;
   public static final int[] ATTRS = new int[] {16842755, 2130968578, 2130968948, 2130968949, 2130969679};
   public static final int[] GROUP_ATTRS = new int[] {2130969438};
   public static final int[] OTHER_ATTRS = new int[] {2130969118};
}
