package scheduler;

import app.diagnostics.Logger2;
import app.platform.PackageQueries;

import app.context.AndroidFactory;
import app.context.Context2;

import network.jobs.NetworkJobScheduler;
import network.jobs.NetworkJobService;
import network.jobs.NetworkScheduler;
import network.jobs.WakefulNetworkScheduler;

import app.config2.XpsConfig;

import wps.spi.PowerStatus;

/**
 * The checks run in a fixed order and the first one that matches wins, so their order decides the
 * result.
 */
public final class NetworkSchedulerFactory {

  private static final Logger2 LOG = Logger2.create("WPS.SPI.NetworkSchedulerFactory");

  /**
   * @return a network scheduler implementation depending on device characteristics and configuration 
   */
  public static NetworkScheduler createNetwork(Context2 ctx) {

    // if app network scheduling service is not declared in the manifest, 
    // we cannot use scheduling even if it is requested by configuration
    if (!PackageQueries.hasService(((AndroidFactory) ctx).getContext(), NetworkJobService.class.getName())) {
      LOG.debug("using direct network because the job service is not declared in the app manifest");
      return WakefulNetworkScheduler.getInstance(ctx);
    }

    // do not use scheduling if the config says so
    if (XpsConfig.isNetworkInBackgroundAllowed()) {
      LOG.debug("forcing direct network in background");
      return WakefulNetworkScheduler.getInstance(ctx);
    }

    // SchedulingForced forces network scheduling 
    if (XpsConfig.isNetworkSchedulingForced()) {
      LOG.debug("forcing network scheduling");
      return NetworkJobScheduler.getInstance(ctx);
    }

    // if we are exempt from power save optimizations, 
    // there is no need to use scheduling network
    if (PowerStatus.get(ctx).updateAppState()) {
      LOG.debug("using network directly because the app is exempt from power saving optimizations");
      return WakefulNetworkScheduler.getInstance(ctx);
    }

    LOG.debug("using network scheduling");
    return NetworkJobScheduler.getInstance(ctx);
  }

}
