/*
 * Something that can report how many entries it currently holds.
 */
package positioning;

public interface Countable {
    int size();
}
