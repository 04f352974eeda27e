package app.session;

/**
 * Default implementation, which provides no samples.
 */
class DefaultSessionFactory extends SessionFactory {
    @Override
    public TimeSample open(long index, String encryptionKey) {
        // No index ever yields a sample, so callers must handle null.
        return null;
    }
}
