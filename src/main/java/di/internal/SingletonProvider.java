package di.internal;

/**
 * Wraps a provider so that its value is obtained lazily on the first call to {@link SingletonProvider#get}
 * and the same instance is returned on every later call.
 *
 * @param <T> the provided type
 */
public final class SingletonProvider<T> implements ProviderSource<T> {
    /**
     * Sentinel rather than null, so a null result from the wrapped provider is still cached and
     * the provider is never asked again.
     */
    private static final Object UNSET = new Object();

    private volatile Object value = UNSET;

    private volatile ProviderSource<T> provider;

    private SingletonProvider(ProviderSource<T> provider) {
        this.provider = provider;
    }

    public static <P extends ProviderSource<T>, T> ProviderSource<T> of(P provider) {
        Checks.requireInstance(provider);
        // An already-wrapped provider is returned unchanged, so wrapping twice adds no second lock
        // or cache.
        return (provider instanceof SingletonProvider) ? provider : new SingletonProvider(provider);
    }

    /**
     * If a reentrant call stored a different object first, fail instead of silently handing out
     * two instances; the same object twice is accepted.
     */
    private static Object checkRecursion(Object existingValue, Object newValue) {
        if (existingValue != UNSET
                && existingValue != newValue) {
            throw new IllegalStateException("Scoped provider was invoked recursively returning "
                    + "different results: " + existingValue + " & " + newValue + ". This is likely "
                    + "due to a circular dependency.");
        }
        return newValue;
    }

    @Override
    public T get() {
        // Read the volatile field once so the fast path costs a single read once the value is set.
        Object value = this.value;
        if (value == UNSET) {
            synchronized (this) {
                value = this.value;
                if (value == UNSET) {
                    value = this.provider.get();
                    // this.value is re-read because provider.get() may have re-entered get() on
                    // this thread, as the lock is reentrant, and stored a value already.
                    this.value = checkRecursion(this.value, value);

                    // The wrapped provider is no longer needed once the value is cached.
                    this.provider = null;
                }
            }
        }

        @SuppressWarnings("unchecked")  // cast only happens when result comes from the provider
        T typedValue = (T) value;
        return typedValue;
    }
}
