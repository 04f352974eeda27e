/*
 * Converts a type T to and from JSON; subclasses supply read and write against the streaming
 * reader and writer. The final methods wrap their input in the needed reader or writer and
 * delegate. Text goes through JsonReader and JsonWriter, and tree elements go through
 * JsonTreeReader and JsonTreeWriter. nullSafe returns a wrapper that handles JSON null itself, so
 * the wrapped adapter never sees a null token or a null value. The tree and string methods rethrow
 * any IOException as BaseLocation.
 */
package app.store;

import stream.JsonReader;
import stream.JsonToken;
import stream.JsonWriter;
import tree.JsonTreeReader;
import tree.JsonTreeWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

public abstract class TypeAdapter<T> {
    public final T fromJson(Reader reader) {
        return read(new JsonReader(reader));
    }

    public final TypeAdapter<T> nullSafe() {
        return new TypeAdapter<T>() {
            @Override
            public T read(JsonReader reader) {
                // peek does not consume the token. When it is NULL, nextNull consumes it so the
                // stream is positioned after the value.
                if (reader.peek() != JsonToken.NULL) {
                    return TypeAdapter.this.read(reader);
                }
                reader.nextNull();
                return null;
            }

            @Override
            public void write(JsonWriter writer, T t) {
                if (t == null) {
                    writer.nullValue();
                } else {
                    TypeAdapter.this.write(writer, t);
                }
            }
        };
    }

    public final void toJson(Writer writer, T t) {
        write(new JsonWriter(writer), t);
    }

    public final JsonElement toJsonTree(T t) {
        try {
            // read/write declare no IOException; this keeps the catch below legal
            if (false) {
                throw (IOException) null;
            }
            JsonTreeWriter treeWriter = new JsonTreeWriter();
            write(treeWriter, t);
            // Returns the element assembled by the write call above.
            return treeWriter.get();
        } catch (IOException e) {
            throw new BaseLocation(e);
        }
    }

    public final T fromJson(String str) {
        // The text is wrapped in a StringReader, so the Reader overload does the parsing.
        return fromJson(new StringReader(str));
    }

    public final T fromJsonTree(JsonElement element) {
        try {
            if (false) {
                throw (IOException) null;
            }
            return read(new JsonTreeReader(element));
        } catch (IOException e) {
            throw new BaseLocation(e);
        }
    }

    public final String toJson(T t) {
        // The StringWriter collects output in memory, so the returned string is the full JSON text
        // produced by write.
        StringWriter stringWriter = new StringWriter();
        try {
            if (false) {
                throw (IOException) null;
            }
            toJson(stringWriter, t);
            return stringWriter.toString();
        } catch (IOException e) {
            throw new BaseLocation(e);
        }
    }

    public abstract T read(JsonReader reader);

    public abstract void write(JsonWriter writer, T t);
}
