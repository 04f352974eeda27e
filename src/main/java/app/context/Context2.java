package app.context;

/**
 * The platform context the engine is handed everywhere. The one implementation is
 * {@link AndroidFactory}, which the client creates around the app's Context; callers cast to it to
 * reach Android.
 */
public interface Context2 {
}
