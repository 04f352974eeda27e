/*
 * Reflection helpers. MethodInvoker looks up a public method once and keeps the Method; later
 * calls use it, reporting success and the result as a Pair. An access or security failure clears
 * the Method so it is never tried again; other failures leave it in place for later calls.
 * handleInvokeError decides which case applies.
 */
package app.platform;

import app.diagnostics.Logger2;
import app.geo.Pair;

import java.lang.reflect.Method;
import java.util.Arrays;

public class ReflectionUtils {

    public static void makeAccessible(Method method) {
        if (!method.isAccessible())
            method.setAccessible(true);
    }

    /**
     * Returns false for access and security failures, meaning retrying cannot help, and true for
     * any other exception, including one thrown by the invoked method.
     */
    public static boolean handleInvokeError(Logger2 logger, String methodName, Throwable e) {
        if (e instanceof IllegalAccessException || e instanceof SecurityException) {
            if (logger.isDebugEnabled())
                logger.debug(methodName + " inaccessible", e);
            return false;
        }

        if (logger.isDebugEnabled())
            logger.debug("exception in " + methodName, e);
        return true;
    }

    public static class MethodInvoker<T> {
        private final Logger2 logger;
        private final String label;

        private Method method;

        public MethodInvoker(Logger2 log, Class<?> clazz, String methodName, Class<?>... paramTypes)
        {
            this.logger = log;
            // Parameter types go into the label only when debug logging is on.
            this.label = (logger.isDebugEnabled()) ? methodName + " " + Arrays.asList(paramTypes) : methodName;

            try {
                // getMethod finds only public methods, inherited ones included.
                method = clazz.getMethod(methodName, paramTypes);
                makeAccessible(method);
                if (logger.isDebugEnabled())
                    logger.debug("found " + label);
            }
            catch (NoSuchMethodException e) {
                method = null;
                if (logger.isDebugEnabled())
                    logger.debug(label + " not found");
            }
            catch (SecurityException e) {
                method = null;
                if (logger.isDebugEnabled())
                    logger.debug(label + " inaccessible");
            }
        }

        public Pair<Boolean, T> invoke(Object receiver, Object... args) {
            Method method = this.method;
            if (method == null)
                return Pair.of(false, null);

            try {
                @SuppressWarnings("unchecked")
                T value = (T)method.invoke(receiver, args);
                // A void method that succeeds yields (true, null), so check the first value rather
                // than the result.
                return Pair.of(true, value);
            }
            catch (Throwable e) {
                boolean retry = handleInvokeError(logger, label, e);
                if (!retry)
                    this.method = null;
                return Pair.of(false, null);
            }
        }

        public boolean isAvailable() {
            return method != null;
        }
    }
}
