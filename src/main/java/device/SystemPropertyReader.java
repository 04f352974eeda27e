/*
 * Implements PropertyReader by delegating each lookup to SystemPropertyHelper.get.
 */
package device;

public class SystemPropertyReader extends PropertyReader {
    @Override
    public String read(String str) {
        return SystemPropertyHelper.get(str);
    }
}
