/*
 * Declares one hook that builds a TypeAdapter for a TypeToken, given the mapper.
 */
package app.store;

import reflect.TypeToken;

public interface TypeAdapterFactory {
    <T> TypeAdapter<T> create(JsonMapper jsonMapper, TypeToken<T> typeToken);
}
