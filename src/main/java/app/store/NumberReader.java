/*
 * Declares one strategy call that reads a Number from a JsonReader.
 */
package app.store;

import stream.JsonReader;

public interface NumberReader {
    Number readNumber(JsonReader reader);
}
