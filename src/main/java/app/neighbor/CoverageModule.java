/*
 * Counts how often each mobile subscription is seen in each service state and reports the counts
 * as JSON or maps. update() copies the latest location and posts a task to a background
 * HandlerThread, which takes the instance lock and tallies one sample per subscription state.
 * appendTo(), isEnabled() and getData() read the same per-subscription map under that lock.
 * appendTo() closes a reporting window by stamping the finish time and clearing both timestamps,
 * while finish() clears the counters too.
 */
package app.neighbor;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import com.bradania.android.sdk.Public.EDebug;

import java.util.HashMap;

import org.json.JSONObject;

import app.module.MeasurementSource;
import app.subscription.SubscriptionState;

import app.util.LocationUtils;

/**
 * Service-state codes compared against SubscriptionState.state; any other value matches none of
 * the switch cases below.
 */
public class CoverageModule implements MeasurementSource {
	private final int MOB_STATE_IN_SERVICE            = 0;
	private final int MOB_STATE_OUT_OF_SERVICE        = 1;
	private final int MOB_STATE_EMERGENCY_CALLS_ONLY  = 2;
	private final int MOB_STATE_POWER_OFF             = 3;

	private Context context;
	private HandlerThread handlerThread;
	private Location location = null;
	private volatile long startTimestamp = -1;
	private volatile long finishTimestamp = -1;
	/**
	 * Keyed by subscription id; written only on the handler thread and read by the synchronized
	 * methods, all under this object's monitor.
	 */
	private HashMap<Integer, StateCounters> statesBySubId = new HashMap<Integer, StateCounters>();

	/***********************************************************
	 *********************** Inner Class ***********************
	 **********************************************************/

	private class StateCounters implements StateSource {
		int currentState;
		int previousState;

		int outOfServiceStateNum;
		int outOfServiceStateTim;
		int inServiceStateTim;
		int emergOnlyStateTim;
		int powerOffStateTim;

		@Override
		public boolean hasCounts() {
			return (outOfServiceStateNum + outOfServiceStateTim + inServiceStateTim +
					emergOnlyStateTim + powerOffStateTim) > 0;
		}
	}

	/***********************************************************
	 ********************** Constructors ***********************
	 **********************************************************/

	public CoverageModule(Context pContext) {
		context = pContext.getApplicationContext();
		// Puts the timestamps and the counter map into their empty starting state.
		finish();
	}

	/***********************************************************
	 *********************** Public Methods ********************
	 **********************************************************/

	@Override
	public synchronized void finish() {
		startTimestamp = -1;
		finishTimestamp = -1;
		statesBySubId.clear();
	}

	@Override
	public void release() {
		if (handlerThread != null)
			handlerThread.quit();
	}

	@Override
	public Location getLocation() {
		return location;
	}

	@Override
	public String getName() { return "Coverage"; }

	/***********************************************************
	 ******************** MeasurementSource ********************
	 **********************************************************/

	@Override
	public synchronized void appendTo(JSONObject dst, boolean addLocation, boolean addTimes) {
		EDebug.l("CoverageModule::getJsonResult()");

		// Nothing is written unless some subscription has a non-zero counter and a location has
		// been received.
		if (!isEnabled()) {
			EDebug.l("CoverageModule::getJsonResult: INVALID result");
			return;
		}

		finishTimestamp = System.currentTimeMillis();

		try {
			for (Integer s : statesBySubId.keySet()) {
				StateCounters counters = statesBySubId.get(s);

				if (counters == null)
					continue;

				// Existing subId_ objects in dst are reused, so these keys are merged into
				// whatever the caller already put there.
				if (!dst.has("subId_" + s))
					dst.put("subId_" + s, new JSONObject());

				JSONObject json = (JSONObject) dst.get("subId_" + s);

				if (counters.outOfServiceStateNum != 0)
					json.put("out_of_serv_state_num", counters.outOfServiceStateNum);

				if (counters.outOfServiceStateTim != 0)
					json.put("out_of_serv_state_tim", counters.outOfServiceStateTim);

				if (counters.inServiceStateTim != 0)
					json.put("in_serv_state_tim", counters.inServiceStateTim);

				if (counters.emergOnlyStateTim != 0)
					json.put("emerg_only_state_tim", counters.emergOnlyStateTim);

				if (counters.powerOffStateTim != 0)
					json.put("power_off_state_tim", counters.powerOffStateTim);

				if (addTimes) {
					json.put("StartTimestamp", startTimestamp);
					json.put("FinishTimestamp", finishTimestamp);
				}

				if (addLocation) {
					json.put("Location", LocationUtils.convertLocationToJson(location));
				}
			}
		} catch (Exception e) {
			EDebug.l(e);
		}

		// Only the timestamps reset here; the counters keep growing until finish(), and the next
		// processed sample sets a new start time.
		startTimestamp = -1;
		finishTimestamp = -1;
	}

	@Override
	public void update(final Location loc, final SubscriptionState ... states) {
		if (states == null) {
			EDebug.l("@ CoverageModule::start(): pState == null");
			return;
		}

		// The location is copied so that later changes to the caller's object do not alter the
		// stored one.
		if (loc != null)
			location = new Location(loc);

		//Start the main handler thread
		if (handlerThread == null || handlerThread.getState() == Thread.State.TERMINATED) {
			handlerThread = new HandlerThread("Coverage");
			handlerThread.start();
		}

		Handler handler = new Handler(handlerThread.getLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Taking the module's lock makes the counting exclusive with appendTo(),
				// isEnabled(), finish() and getData().
				synchronized (CoverageModule.this) {
				try {
					if (startTimestamp == -1)
						startTimestamp = System.currentTimeMillis();

					// Example for one subscription receiving states 0, 1, 1, 0: in_serv_state_tim
					// becomes 2, out_of_serv_state_tim becomes 2, and out_of_serv_state_num
					// becomes 1, because only the step from 0 to 1 is a change into state 1.
					for (SubscriptionState s : states) {
						if (!statesBySubId.containsKey(s.subscriptionId) || statesBySubId.get(s.subscriptionId) == null) {
							statesBySubId.put(s.subscriptionId, new StateCounters());
						}
						StateCounters counters = statesBySubId.get(s.subscriptionId);

						counters.currentState = s.state;

						// A state of Integer.MAX_VALUE changes no counter and leaves previousState
						// as it was, because continue skips the assignment at the end of the loop.
						if (counters.currentState == Integer.MAX_VALUE)
							continue;

						if (counters.previousState != counters.currentState) {
							if (counters.currentState == MOB_STATE_OUT_OF_SERVICE)
								counters.outOfServiceStateNum++;
						}

						switch (counters.currentState) {
							case MOB_STATE_OUT_OF_SERVICE:
								counters.outOfServiceStateTim++;
								break;
							case MOB_STATE_IN_SERVICE:
								counters.inServiceStateTim++;
								break;
							case MOB_STATE_EMERGENCY_CALLS_ONLY:
								counters.emergOnlyStateTim++;
								break;
							case MOB_STATE_POWER_OFF:
								counters.powerOffStateTim++;
								break;
						}

						counters.previousState = counters.currentState;
					}
				} catch (Exception e) {
					EDebug.l(e);
				}
				}
			}
		});
    }

	@Override
	public synchronized boolean isEnabled() {
		boolean infoPresent = false;
		for (Integer s : statesBySubId.keySet()) {
			StateSource state = statesBySubId.get(s);
			if (state != null && state.hasCounts()) {
				infoPresent = true;
				break;
			}
		}

		// Both conditions are required: counts without a location, or a location without counts,
		// both give false.
		return infoPresent && location != null;
    }

	// 0: JSON of non-zero counters, 1: map of non-zero counters, 2: JSON of all counters
	@Override
	public synchronized Object getData(int type) {
		if (type == 0) {
			return statesToJsonNonZero();
		} else if (type == 1) {
			return statesToMap();
		} else if (type == 2) {
			return statesToJsonAll();
		} else {
			return null;
		}
	}

	/**
	 * Values are the counters as strings. An exception is logged, and the entries built so far are
	 * returned.
	 */
	private HashMap<String, Object> statesToMap() {
		HashMap<String, Object> map = new HashMap<String, Object>();

		try {
			for (Integer s : statesBySubId.keySet()) {
				StateCounters c = statesBySubId.get(s);

				if (c == null)
					continue;

				HashMap<String, String> counters = new HashMap<String, String>();

				if (c.outOfServiceStateNum != 0)
					counters.put("out_of_serv_state_num", String.valueOf(c.outOfServiceStateNum));

				if (c.outOfServiceStateTim != 0)
					counters.put("out_of_serv_state_tim", String.valueOf(c.outOfServiceStateTim));

				if (c.inServiceStateTim != 0)
					counters.put("in_serv_state_tim", String.valueOf(c.inServiceStateTim));

				if (c.emergOnlyStateTim != 0)
					counters.put("emerg_only_state_tim", String.valueOf(c.emergOnlyStateTim));

				if (c.powerOffStateTim != 0)
					counters.put("power_off_state_tim", String.valueOf(c.powerOffStateTim));

				map.put("subId_" + s, counters);
			}
		} catch (Exception e) {
			EDebug.l(e);
		}

		return map;
	}

	/**
	 * Zero counters are left out, so a subscription with no counts appears as an empty object; if
	 * any put fails, the whole result is null.
	 */
	private String statesToJsonNonZero() {
		JSONObject json = new JSONObject();

		try {
			for (Integer s : statesBySubId.keySet()) {
				StateCounters c = statesBySubId.get(s);

				if (c == null)
					continue;

				JSONObject counters = new JSONObject();

				if (c.outOfServiceStateNum != 0)
					counters.put("out_of_serv_state_num", c.outOfServiceStateNum);

				if (c.outOfServiceStateTim != 0)
					counters.put("out_of_serv_state_tim", c.outOfServiceStateTim);

				if (c.inServiceStateTim != 0)
					counters.put("in_serv_state_tim", c.inServiceStateTim);

				if (c.emergOnlyStateTim != 0)
					counters.put("emerg_only_state_tim", c.emergOnlyStateTim);

				if (c.powerOffStateTim != 0)
					counters.put("power_off_state_tim", c.powerOffStateTim);

				json.put("subId_" + s, counters);
			}
		} catch (Exception e) {
			json = null;
		}

		String res = null;
		if (json != null)
			res = json.toString();

		return res;
	}

	/**
	 * Writes all five counters even when they are zero, which gives every subscription the same
	 * set of keys.
	 */
	private String statesToJsonAll() {
		JSONObject json = new JSONObject();

		try {
			for (Integer s : statesBySubId.keySet()) {
				StateCounters c = statesBySubId.get(s);

				if (c == null)
					continue;

				JSONObject counters = new JSONObject();

				counters.put("out_of_serv_state_num", c.outOfServiceStateNum);
				counters.put("out_of_serv_state_tim", c.outOfServiceStateTim);
				counters.put("in_serv_state_tim", c.inServiceStateTim);
				counters.put("emerg_only_state_tim", c.emergOnlyStateTim);
				counters.put("power_off_state_tim", c.powerOffStateTim);

				json.put("subId_" + s, counters);
			}
		} catch (Exception e) {
			json = null;
		}

		String res = null;
		if (json != null)
			res = json.toString();

		return res;
	}
}
