/*
 * Connects user metadata to rollout updates. Given non-null metadata, it builds a RolloutsListener
 * and waits until the provider supplies its component, then registers the listener there under the
 * name "firebase". Null metadata is only logged as a warning.
 */
package app.rollouts;

import app.subscription.SubscriptionProvider;

import c6.m_2;

import t6.b_2;

// Registers a Firebase Remote Config rollouts subscriber.
public class RolloutsRegistrar {
  private final SubscriptionProvider<f7.a_2> provider;

  public RolloutsRegistrar(SubscriptionProvider<f7.a_2> provider) {
    this.provider = provider;
  }

  public void registerUserMetadata(m_2 metadata) {
    if (metadata == null) {
      AppLogger.getLogger().warn(
          "Didn't successfully register with UserMetadata for rollouts listener");
      return;
    }
    RolloutsListener rolloutsListener =
        new RolloutsListener(metadata);
    // Registration waits until the provider supplies the component; the listener is built first,
    // so the lambda captures it.
    provider.whenAvailable(
        analyticsProvider -> registerSubscriber(rolloutsListener, analyticsProvider));
  }

  private static void registerSubscriber(
      RolloutsListener rolloutsListener, b_2 connectorProvider) {
    ((f7.a_2) connectorProvider.get()).a("firebase", rolloutsListener);
    AppLogger.getLogger().debug("Registering RemoteConfig Rollouts subscriber");
  }
}
