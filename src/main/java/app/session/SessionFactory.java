package app.session;

/**
 * Factory for {@link TimeSample} instances.
 */
public abstract class SessionFactory {
    /**
     * Always returns a new default factory, whose open method yields null for every index.
     */
    public static SessionFactory create() {
        return new DefaultSessionFactory();
    }

    /**
     * Opens the sample for the given index.
     *
     * @param index         Time index to open the sample for.
     * @param encryptionKey Key passed to the implementation.
     * @return The time sample, or {@code null} if none is available.
     */
    public abstract TimeSample open(long index, String encryptionKey);
}
