/*
 * Holds a single int constant, FIRST, and has no other members.
 */
package viewids;

public final class ViewIds {
   public static final int FIRST = 2131296608;
}
