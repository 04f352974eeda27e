/*
 * Declares two int constants, FIRST and SECOND, and has no other members.
 */
package resources.ids;

public final class DimenIds {
   public static final int FIRST = 2131165275;
   public static final int SECOND = 2131165276;
}
