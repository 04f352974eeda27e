package di.internal;

/**
 * Null checks used by the provider classes.
 */
public final class Checks {

    /** Checks that the given instance is set and throws a useful message if not */
    public static <T> void checkSet(T instance, Class<T> type) {
        if (instance == null)
            throw new IllegalStateException(type.getCanonicalName() + " must be set");
    }

    /** Throws a NullPointerException if the instance is null, otherwise returns it */
    public static <T> T requireInstance(T instance) {
        // getClass() is called only because it throws NullPointerException on null.
        instance.getClass();
        return instance;
    }

    /**
     * Returns the instance returned by a {@code @Provides} method which has not been annotated with {@code @Nullable}
     */
    public static <T> T nonNullReturn(T returnValue) {
        // Thrown for a null result from a @Provides method not marked @Nullable.
        if (returnValue == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return returnValue;
    }
}
