/*
 * Declares three int constants, FIRST, SECOND and THIRD, and nothing else.
 */
package resources.ids;

public final class AttrIds {
   public static final int FIRST = 2130968625;
   public static final int SECOND = 2130969206;
   public static final int THIRD = 2130969446;
}
