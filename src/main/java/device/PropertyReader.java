/*
 * Abstract lookup of a named property; create returns the system-property reader.
 */
package device;

public abstract class PropertyReader {
    public static PropertyReader create() {
        return new SystemPropertyReader();
    }

    public abstract String read(String str);
}
