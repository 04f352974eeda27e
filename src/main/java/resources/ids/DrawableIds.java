/*
 * Declares three int constants, FIRST, SECOND and THIRD, and nothing else.
 */
package resources.ids;

public final class DrawableIds {
   public static final int FIRST = 2131230944;
   public static final int SECOND = 2131230946;
   public static final int THIRD = 2131230948;
}
