/*
 * Receiver base that injects its fields on the first onReceive, using the component reached
 * through the incoming Context. It then passes the broadcast to BaseReceiver, so the injected
 * fields are already set there.
 */
package com.bradania.tn.weather.services;

import android.content.Context;
import android.content.Intent;

import dagger.hilt.internal.UnsafeCasts;
import dagger.hilt.android.internal.managers.BroadcastReceiverComponentManager;

public abstract class WidgetRefreshReceiverBase extends BaseReceiver {

  // Injection state
  private volatile boolean injected = false;
  private final Object injectLock = new Object();

  protected void inject(Context context) {
    if (!injected) {
      synchronized(injectLock) {
        if (!injected) {
          ((WidgetRefreshInjector) BroadcastReceiverComponentManager.generatedComponent(context))
              .injectWidgetRefreshBroadcaster(UnsafeCasts.<WidgetRefreshBroadcaster>unsafeCast(this));
          // Set only after injection returns, so if injection throws, the next broadcast tries
          // again.
          injected = true;
        }
      }
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    inject(context);
    super.onReceive(context, intent);
  }

}
