/*
 * Reads Android system properties through reflection on android.os.SystemProperties. The static
 * block resolves the class, its name-length limit and the get and getInt methods once. If any step
 * fails, the matching field stays null. get checks the name against the limit, then invokes the
 * resolved method. It returns null when the limit rejects the name or when no method was found.
 */
package device;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class SystemPropertyHelper {
    private static final Method getMethod;
    private static final Method getIntMethod;
    private static final Integer propNameMax;

    static {
        Method getInt = null;
        Method get = null;
        Integer maxLength;
        lookup:
        {
            Class<?> cls;
            try {
                cls = Class.forName("android.os.SystemProperties");
                // getInt(null) reads a static field. If the class lookup or the field read fails,
                // maxLength is null and the labeled break skips the method lookup.
                maxLength = cls.getField("PROP_NAME_MAX").getInt(null);
            } catch (Throwable e) {
                maxLength = null;
                break lookup;
            }
            // the name limit is kept even if the methods cannot be found
            try {
                get = cls.getMethod("get", String.class);
                getInt = cls.getMethod("getInt", String.class, Integer.class);
            } catch (Throwable e) {
            }
        }
        getMethod = get;
        getIntMethod = getInt;
        propNameMax = maxLength;
    }

    /**
     * The methods are static, so they are invoked with a null receiver.
     */
    private static Object invoke(Method method, Object... args) {
        if (method == null) {
            return null;
        }
        try {
            return (String) method.invoke(null, args);
        } catch (IllegalAccessException e) {
            return null;
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper so callers see the original exception. Errors and
            // RuntimeExceptions are rethrown as they are; checked exceptions are wrapped.
            Throwable targetException = e.getTargetException();
            if (targetException instanceof Error) {
                throw ((Error) targetException);
            }
            if (targetException instanceof RuntimeException) {
                throw ((RuntimeException) targetException);
            }
            throw new RuntimeException(targetException);
        }
    }

    public static String get(String str) {
        if (isWithinLimit(str)) {
            return (String) invoke(getMethod, str);
        }
        return null;
    }

    private static boolean isWithinLimit(String str) {
        Integer num = propNameMax;
        // With no known limit every name passes. With a limit of 31, a 32-character name is
        // rejected and get returns null.
        return num == null || str.length() <= num.intValue();
    }
}
