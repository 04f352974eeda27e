package di.internal;

/**
 * A provider of instances of {@code T}.
 *
 * @param <T> the provided type
 */
public interface ProviderSource<T> extends javax.inject.Provider<T> {
}
