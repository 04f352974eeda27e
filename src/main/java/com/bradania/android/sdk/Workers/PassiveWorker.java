/*
 * Runs a long background job under WorkManager that, after permission, mode, config and battery
 * checks, binds to a passive measurement service found by intent action and keeps it running until
 * a deadline. The worker talks to the service through Messenger objects: once connected it sends
 * the stored ids and an input location, then pings every ten seconds and stops waiting when a ping
 * gets no reply. A private broadcast receiver can change the deadline and pass a new living time
 * on to the service, through static timeout fields shared across instances. On exit, in doWork's
 * finally block or in onStopped, the receiver is unregistered and the service unbound; a static
 * helper posts compressed log text to a server.
 */
package com.bradania.android.sdk.Workers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.api.ApiClient;
import app.module.CollectionModeHelper;
import app.config.Config;
import app.location.CrashHandler;
import app.util.ConfigUtils;
import app.util.DebugManager;
import app.util.LocationUtils;
import app.util.NetworkUtils;
import app.util.NotificationUtils;
import app.util.SettingsStore;

import com.google.common.util.concurrent.ListenableFuture;
import com.bradania.android.sdk.Public.EDebug;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import permission.PermissionChecker;

import java.util.List;

public class PassiveWorker extends Worker {
	/**
	 * Session length in seconds when not charging; static, so values set from config or the state
	 * broadcast carry over to later runs in the same process.
	 */
	private static int timeoutSeconds = 9 * 60; // 9 min
	/**
	 * Session length used while the device reports charging; doWork reads both timeouts on each
	 * loop turn.
	 */
	private static int chargingTimeoutSeconds = 9 * 60; // 9 min
	/**
	 * Public and static, so it is replaced from the passive measurement config on every run that
	 * has one.
	 */
	public static float maxSendLimitMb = 100f;
	/**
	 * True only between onServiceConnected and a disconnect or stop; sendAliveRequest and
	 * sendStartData send nothing while it is false.
	 */
	boolean isBound;
	Messenger serviceMessenger = null;
	private Messenger replyMessenger = null;
	/**
	 * Set by the MessageHandler reply and read by the doWork loop on another thread, hence
	 * volatile; the loop clears it before each ping and ends if no reply sets it back within one
	 * sleep.
	 */
	private volatile boolean isAlive = false;
	private ServiceConnection serviceConnection;
	/**
	 * Created fresh in each doWork; onStopped and the finally block both unregister it, and a
	 * second unregister only throws into a catch.
	 */
	BroadcastReceiver stateReceiver = null;

	public PassiveWorker(Context context, WorkerParameters workerParams) {
		super(context, workerParams);

		EDebug.initWritableLogs(context);
	}

	// Handles replies of the passive service
	private class MessageHandler extends Handler {
		/**
		 * Code 3 only logs a counter carried in arg1; code 4 answers a ping from sendAliveRequest
		 * and marks the service alive for the next loop check; other codes are ignored.
		 */
		@Override
		public void handleMessage(Message msg) {

			int respCode = msg.what;
			switch (respCode) {
				case 3: {
					EDebug.log("PassiveWorker:: COUNTER -> " + msg.arg1);
					break;
				}
				case 4: {
					EDebug.log("PassiveWorker:: SERVICE IS_ALIVE...");
					isAlive = true;
					break;
				}
				default:
					break;
			}

		}
	}

	// Pings the service; it answers with what == 4 while alive
	private void sendAliveRequest() {
		// With no binding there is nobody to ask, so the loop treats the service as dead on its
		// next check.
		if (!isBound) {
			isAlive = false;
			return;
		}

		// A send failure, including a null messenger after a disconnect, counts as no reply.
		try {
			Message msg = Message.obtain(null, 4);
			msg.replyTo = replyMessenger;
			serviceMessenger.send(msg);
		} catch (Exception e) {
			EDebug.log(e);
			isAlive = false;
		}
	}

	/**
	 * Asks the service to stop with code 2; if the service never connected, serviceMessenger is
	 * null and the resulting exception is only logged.
	 */
	private void sendStopRequest() {
		Message msg = Message.obtain(null, 2, 0, 0);
		msg.replyTo = replyMessenger;

		try {
			serviceMessenger.send(msg);
		} catch (Exception e) {
			EDebug.log(e);
		}
	}

	/**
	 * Builds the receiver, which reacts only to a "PM_CLT" state: its "lt" extra is a living time
	 * in milliseconds, and a positive value replaces both timeouts and is sent to the service with
	 * code 6. For example lt = 600000 sets both fields to 600 seconds.
	 */
	private void createStateReceiver() {
		stateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					// The null checks let intents without extras or without a state fall through
					// silently.
					if (intent != null && intent.getExtras() != null &&
							intent.getExtras().getString("state", null) != null &&
							intent.getExtras().getString("state", "").contentEquals("PM_CLT")) {

						long newServiceLivingTime = intent.getExtras().getLong("lt", 0L);
						EDebug.log("PassiveWorker::listenSDKStates():PM_CLT: newServiceLivingTime -> " + newServiceLivingTime);

						// Zero or a missing extra leaves the current timeouts as they are.
						if (newServiceLivingTime > 0) {
							EDebug.log("PassiveWorker::listenSDKStates(): changing timeout: BEFORE: " + timeoutSeconds + " | " + chargingTimeoutSeconds);
							timeoutSeconds = (int) newServiceLivingTime / 1000;
							chargingTimeoutSeconds = (int) newServiceLivingTime / 1000;

							EDebug.log("PassiveWorker::listenSDKStates(): changing timeout: AFTER: " + timeoutSeconds + " | " + chargingTimeoutSeconds);
							try {
								Bundle bundle = new Bundle();
								bundle.putLong("serviceLivingTime", newServiceLivingTime);
								// The bundle travels in Message.obj; a failure such as the service
								// not yet being bound is only logged.
								Message msg = Message.obtain(null, 6, bundle);
								serviceMessenger.send(msg);
							} catch (Exception e) {
								EDebug.log(e);
							}
						}
					}
				} catch (Exception e) {
					EDebug.log(e);
				}
			}
		};
	}

	/**
	 * Hands WorkManager the foreground notification with id 101; the returned string only labels
	 * the future in its debug text.
	 */
	private Object completeFuture(final CallbackToFutureAdapter.Completer<ForegroundInfo> resolver) {
		resolver.set(new ForegroundInfo(101, NotificationUtils.createNotification(getApplicationContext())));
		return "Completer";
	}

	/**
	 * Lets WorkManager run this job as a foreground service that shows that notification.
	 */
	@Override
	public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
		return CallbackToFutureAdapter.getFuture(this::completeFuture);
	}

	/**
	 * Called when WorkManager cancels the job; setting isBound false makes the next ping fail, so
	 * the doWork loop ends within about two sleeps.
	 */
	@Override
	public void onStopped() {
		EDebug.log("PassiveWorker::onStopped()");
		try {
			getApplicationContext().unregisterReceiver(stateReceiver);
		} catch (Exception e) {
			EDebug.log(e);
		}

		sendStopRequest();

		try {
			getApplicationContext().unbindService(serviceConnection);
		} catch (Exception e) {
			EDebug.log(e);
		}
		isBound = false;
		super.onStopped();
	}

	/**
	 * Returns success on every path, including each skip check and any exception, so WorkManager
	 * never retries; all skip checks run before the service is bound.
	 */
	@Override
	public Result doWork() {
		try {
			// The receiver is registered first so a living time broadcast during the session can
			// already move the deadline.
			createStateReceiver();

			Context context = getApplicationContext();
			IntentFilter stateFilter = new IntentFilter("com.bradania.android.sdk.STATE");
			NetworkUtils.registerPrivateReceiver(context, stateReceiver, stateFilter);
			// Installs a process-wide handler for uncaught exceptions, not one for this thread
			// only.
			Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context));

			if (!PermissionChecker.getInstance(context).hasPassivePermission()) {
				EDebug.log("PassiveWorker::doWork: PassiveWorker - permission denied");
				return Result.success();
			}

			if (!LocationUtils.hasLocationPermission(context)) {
				EDebug.log("@ PassiveWorker::doWork() LocationPermission not allowed");
				return Result.success();
			}

			EDebug.log("! PassiveWorker::doWork() IS_FORCE_KEY -> " + getInputData().getBoolean("IS_FORCE_KEY", false));
			// IS_FORCE_KEY in the input data lets the run go ahead even when the collection mode
			// does not ask for aggressive location requests.
			boolean isForce = getInputData().getBoolean("IS_FORCE_KEY", false);
			boolean isCollectionNeeded = CollectionModeHelper.getInstance().getMode(getApplicationContext()).aggressiveLocationRequest;
			if (!isForce && !isCollectionNeeded) {
				EDebug.log("! PassiveWorker::doWork: we have enough data (expected samples)");
				return Result.success();
			}

			Config config = ConfigUtils.getConfig2(getApplicationContext(), null);
			boolean isPassiveDisabled = false;
			// A missing config, settings or general section leaves passive mode enabled.
			if (config != null && config.getSettings() != null && config.getSettings().getGeneral() != null)
				isPassiveDisabled = config.getSettings().getGeneral().isPassiveDisabled(getApplicationContext().getPackageName());
			EDebug.log("PassiveWorker::doWork() isPassiveDisabled -> " + isPassiveDisabled);
			if (isPassiveDisabled) {
				// config lists apps for which passive mode is switched off
				EDebug.log("PassiveWorker::doWork() isPassiveDisabled == TRUE");
				return Result.success();
			}

			// Skipped when the battery reading is below minBatteryPercent; a null config or
			// minimum never blocks the run.
			if (config != null && config.minBatteryPercent != null && config.minBatteryPercent > NetworkUtils.getBatteryCapacity(getApplicationContext())) {
				// skip if the battery level is lower than the configured minimum
				EDebug.log("PassiveWorker::doWork(): Battery is below min level");
				return Result.success();
			}

			DebugManager.getInstance().takeSnapshot(getApplicationContext(), DebugManager.DebugEvent.PASSIVE_WORKER_START);

			EDebug.log("PassiveWorker::doWork()");
			SettingsStore.getInstance(context).setLastWorkTime(System.currentTimeMillis());

			long startTime = System.currentTimeMillis();

			// Config values override the static timeouts and the send limit; any exception here
			// keeps the previous values.
			try {
				if (config != null &&
						config.getSettings() != null && config.getSettings().getPassiveMeasurement() != null) {
					timeoutSeconds = config.getSettings().getPassiveMeasurement().getMaxWorkerSessionTime(context);
					chargingTimeoutSeconds = config.getSettings().getPassiveMeasurement().getMaxWorkerSessionTimeInCharging(context);
					maxSendLimitMb = config.getSettings().getPassiveMeasurement().maxSendLimitMB.intValue();
				}
			} catch (Exception e) {
				EDebug.log(e);
			}

			// Count Complete time of passive mode handling
			long timeout = startTime + (timeoutSeconds * 1000L);

			// These ids and the LOCATION_KEY input are captured for sendStartData, which runs once
			// the service connects.
			String uniqueId = SettingsStore.getInstance(context).getUniqueId();
			String customerTag = SettingsStore.getInstance(context).getCustomerTag();
			String customerId = SettingsStore.getInstance(context).getCustomerId();
			String locationStr = getInputData().getString("LOCATION_KEY");

			// These callbacks run after bindService returns; the messengers and isBound are set
			// here and the start data is sent straight away.
			serviceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className, IBinder service) {
					EDebug.log("PassiveWorker::onServiceConnected() -> " + className.toString());
					replyMessenger = new Messenger(new MessageHandler());
					serviceMessenger = new Messenger(service);
					isBound = true;
					sendStartData(uniqueId, locationStr, customerTag, customerId);

				}

				@Override
				public void onServiceDisconnected(ComponentName className) {
					// Clearing the messenger makes the next ping fail, so the loop ends.
					EDebug.log("PassiveWorker::onServiceDisconnected() -> " + className.toString());
					serviceMessenger = null;
					isBound = false;

				}
			};

			Intent i = new Intent("com.bradania.android.sdk.passive.START_SERVICE");
			// 128 is PackageManager.GET_META_DATA, needed to read each candidate's version
			// meta-data.
			List<ResolveInfo> matches = context.getPackageManager().queryIntentServices(i, 128);
			// Only this app's service, or one signed with the same key, gets the ids and the location
			NetworkUtils.keepOwnServices(context, matches);
			// Version 0 is the floor, so a service must declare a positive version to win; e.g.
			// versions 2 and 5 pick the one with 5, and a tie keeps the first one seen.
			int version = 0;
			ResolveInfo target = null;
			// pick the service with the highest "version" meta-data
			if (!matches.isEmpty()) {
				for (ResolveInfo info : matches) {
					if (info.serviceInfo.metaData != null) {
						if (info.serviceInfo.metaData.containsKey("version"))
							if (info.serviceInfo.metaData.getInt("version") > version) {
								version = info.serviceInfo.metaData.getInt("version");
								target = info;
							}
					}
				}
			}
			// When no candidate declares a positive version, the first remaining match is used.
			if (target == null && !matches.isEmpty()) {
				target = matches.get(0);
			}
			// With no match at all the intent stays implicit and is bound as it is.
			if (target != null) {
				ComponentName component = new ComponentName(target.serviceInfo.packageName, target.serviceInfo.name);
				// A copy is made so the component is set on a new intent.
				i = new Intent(i);
				i.setComponent(component);
				version = 0;
				if (target.serviceInfo.metaData != null && target.serviceInfo.metaData.containsKey("version"))
					version = target.serviceInfo.metaData.getInt("version");
				EDebug.log("PassiveWorker::doWork(): Launch intent -> " + target.serviceInfo.packageName + " | v." + version);
			}
			context.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);

			// Keeps the device awake for the first five minutes of the session.
			NetworkUtils.acquireWakeLock(getApplicationContext(), 5 * 60 * 1000L);

			// Starting true lets the first turn through; each turn sleeps 10 s, ends if the last
			// ping got no reply, picks the charging or normal duration, moves the deadline and
			// pings again. E.g. start T with 540 s normal and 900 s charging: plugging in moves
			// the deadline from T+540000 to T+900000 ms.
			isAlive = true;
			while (System.currentTimeMillis() <= timeout) {
				NetworkUtils.sleep(10000L);
				if (!isAlive) break; // no answer to the last ping

				Boolean isCharging = NetworkUtils.isCharging2(context);

				EDebug.log("PassiveWorker::isCharging -> " + isCharging);

				int dur = timeoutSeconds;
				if (isCharging != null && isCharging) {
					dur = chargingTimeoutSeconds;
				}

				// The deadline is always measured from startTime, so a switch of duration can
				// shorten or lengthen the session at once.
				timeout = startTime + (dur * 1000L);

				// Cleared before the ping so only a reply that arrives during the next sleep keeps
				// the loop going.
				isAlive = false;
				sendAliveRequest();

				EDebug.log("PassiveWorker::Timeout: " + System.currentTimeMillis() + " | " + timeout);
			}

			EDebug.log("PassiveWorker::EXIT! Execution time: " + ((System.currentTimeMillis() - startTime) / (float) 1000) / 60f + " min.");
			Bundle bundleEnded = new Bundle();
			bundleEnded.putString("state", "PW_FINISHED");
			// Tells listeners the worker has finished; this is not sent when an exception leaves
			// the try block.
			NetworkUtils.sendStateBroadcast(getApplicationContext(), bundleEnded);


		} catch (Exception e) {
			EDebug.log(e);
		} finally {

		// Cleanup runs on every path; releasing what onStopped already released throws and is only
		// logged.
		try {
			if (serviceConnection != null) {
				getApplicationContext().unbindService(serviceConnection);
			}
		} catch (Exception e) {
			EDebug.log(e);
		}

		try {
			if (stateReceiver != null) {
				getApplicationContext().unregisterReceiver(stateReceiver);
			}
		} catch (Exception e) {
			EDebug.log(e);
		}
		}

		// Reached only by runs that got past the skip checks or threw; early returns leave the
		// stored time untouched.
		SettingsStore.getInstance(getApplicationContext()).setLastWorkTime(System.currentTimeMillis());
		return Result.success();
	}

	/**
	 * Sends code 1 with the ids and location string so the service can start; nothing is sent once
	 * the binding is lost.
	 */
	private void sendStartData(String uniqueID, String locStr, String customerTag, String customerId) {
		if (!isBound)
			return;

		Bundle data = new Bundle();
		data.putString("uniqueID", uniqueID);
		data.putString("customerTag", customerTag);
		data.putString("customerID", customerId);
		data.putString("locationStr", locStr);

		Message msg = Message.obtain(null, 1, data);
		msg.replyTo = replyMessenger;
		try {
			serviceMessenger.send(msg);
		} catch (RemoteException e) {
			EDebug.log(e);
		}
	}

	/**
	 * Compresses the text, posts it as JSON to the base URL plus "/logPM" and returns true only
	 * for HTTP 200; a config parameter overrides the base URL, and any exception leaves the code
	 * at 0 so the result is false.
	 */
	public static boolean sendLogToServer(Context context, String pmString) {
		pmString = app.probe2.NetworkUtils.compressString(pmString);
		String baseUrl = PermissionChecker.getInstance(context).getBaseUrl();
		String configUrl = ConfigUtils.getConfigParam(context);
		if (configUrl != null)
			baseUrl = configUrl;

		// Posting to the dedicated log host also needs log permission; other hosts skip that
		// check.
		boolean isPmLogUrl = baseUrl.contains("probeapilogger.speedcheckerapi.com");
		if (isPmLogUrl && !PermissionChecker.getInstance(context).hasLogPermission()) {
			EDebug.log("PassiveWorker::SendToLogPM - permission denied");
			return false;
		}

		// The network policy check, e.g. Wi-Fi only, comes before any request is built.
		if (!NetworkUtils.isNetworkAllowed(context)) {
			EDebug.log("PassiveWorker::SendToLogPM - only wifi send allowed");
			return false;
		}

		EDebug.log("SpeedTest::sendToLogPM: " + baseUrl);

		int responseCode = 0;
		try {
			RequestBody callBody = RequestBody.create(MediaType.get("application/json; charset=utf-8"), pmString);
			responseCode = ApiClient.getInstance().service.post(baseUrl + "/logPM", callBody).execute().code();
		} catch (Exception e) {
			EDebug.log("Error send LogPM: " + e);
		}

		return responseCode == 200;
	}
}
