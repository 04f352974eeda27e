/*
 * Guesses whether the device is indoors, semi-outdoors or outdoors from GNSS satellite signal, the
 * serving cell's signal trend and light, proximity and magnetic sensor readings. start registers
 * sensor listeners and, with GPS on and fine location granted, satellite status updates; each
 * status event runs processGpsStatus, which updates the SNR and cell windows and calls
 * evaluateState to score the sample, pick the highest of three scores and append the matching
 * confidence to a static history. The position code and history are static, so getPositionLabel,
 * getConfidence and putAutoPosition read the last result without an instance, and stop unregisters
 * everything.
 */
package app.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detector of position GPS, indoor, near-edge-of-house
 */
public class PositionDetector {

    /**
     * Class variables
     */
    private LocationManager locationManager;
    private SensorManager sensorManager;
    private Context appContext;
    private Sensor lightSensor;
    private Sensor proximitySensor;
    private Sensor magneticSensor;
    /**
     * Latest readings written by sensorListener; they stay 0 when the matching sensor is absent,
     * so a missing proximity sensor sends scoreSample down its covered branch.
     */
    private float proximityValue;
    private float lightValue;
    private float magneticMagnitude;
    /**
     * Signal and satellite-count thresholds, zero until initThresholds runs in the constructor.
     */
    private float highSignalLimit = 0f;
    private float midSignalLimit = 0f;
    private float lowSignalLimit = 0f;
    private float upperRange = 0f;
    private float lowerRange = 0f;
    private float middleRange = 0f;
    /**
     * Per-sample scores built by the three scoring methods and reset to zero at the end of each
     * evaluateState.
     */
    private float indoorScore = 0.0f;
    private float semiScore = 0.0f;
    private float outdoorScore = 0.0f;
    private Calendar calendar = Calendar.getInstance();
    private Boolean hasLightSensor = false;
    private Boolean hasProximitySensor = false;
    private Boolean hasMagneticSensor = false;
    private static PositionDetector instance = null;
    /**
     * Last chosen position, shared by all callers: 1 indoor, 2 semi, 3 outdoor, 0 when all three
     * scores tie; a tie between only the two top scores leaves it unchanged.
     */
    private static Integer positionCode = 0;
    /**
     * Confidence value of each evaluation since the last start, read by putAutoPosition.
     */
    private static final List<Integer> codeHistory = new ArrayList<>();

    /**
     * Number of SNR samples taken; warmingUp turns false when it reaches the 30 slots of
     * snrHistory.
     */
    private int sampleCount = 0;
    /**
     * Sliding window of the mean SNR per status event, oldest at index 0 and newest at the last
     * index.
     */
    private float[] snrHistory = new float[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Differences between samples nine slots apart, one per start index from 0 to 19.
     */
    private float[] snrDiffs = new float[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private float maxSnrDiff = 0;
    /**
     * Last ten dBm readings of the registered cell, newest last; older slots are cleared whenever
     * the cell id changes.
     */
    private float[] cellSignalHistory = new float[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private float cellDbm = 0;
    private int lastCellId = 0;
    private int cellId = 0;
    private TelephonyManager telephonyManager;

    /**
     * Last ten magnetic field magnitudes, one pushed per evaluation rather than per sensor event.
     */
    private float[] magneticHistory = new float[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private float magneticVariance = 0f;

    private boolean warmingUp = true;
    private boolean initialized = true;

    /**
     * Singleton implementation and class constructor
     * @param context Application context
     * @return PositionDetector
     */
    public static PositionDetector getInstance (Context context) {
        // Double-checked lazy creation: only the first call's context is kept, and later calls
        // return the same detector and ignore their argument.
        if (instance == null) {
            synchronized (PositionDetector.class) {
                if (instance == null) {
                    instance = new PositionDetector(context);
                }
            }
        }
        return instance;
    }

    private PositionDetector(Context context) {
        appContext = context;
        // Thresholds are set before any callback can score a sample.
        initThresholds();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Get all stored positions
     * @return List of confidence values recorded since the last start
     */
    public static List<Integer> getCodeHistory() {
        // Returns the live static list, so callers see later additions and the clear done by
        // start.
        return codeHistory;
    }

    /**
     * Used for putting position in app Parameters
     * @param context Application context
     * @param location Recent location
     * @param params Application parameters
     */
    public static void putAutoPosition(Context context, Location location, JSONObject params) throws JSONException {
        // A negative confidence (position code 0, from the initial state or a three-way tie)
        // switches to a fallback based on the geocoded address and Wi-Fi.
        if (PositionDetector.getConfidence() < 0) {
            try {
                Geocoder geocoder = new Geocoder(context, Locale.ENGLISH);
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                String postalCode = addresses.get(0).getPostalCode();
                // The postal code is removed first so its digits do not count; an empty result
                // list or a geocoder failure throws, the catch swallows it and params are left
                // untouched.
                String addressText = addresses.get(0).getAddressLine(0).replace(postalCode != null ? postalCode : "", "");
                Pattern r = Pattern.compile("\\d");
                Matcher m = r.matcher(addressText);
                // No digit left gives outdoor; a digit gives indoor only while Wi-Fi is connected,
                // and otherwise nothing is added.
                if (!m.find()) {
                    params.put("autoPosition", "outdoor");
                    params.put("autoPositionSource", "Address");
                } else {
                    if (NetworkUtils.isWifiConnected(context)) {
                        params.put("autoPosition", "indoor");
                        params.put("autoPositionSource", "Wifi");
                    }
                }
            } catch (Exception e) {
            }
        } else {
            params.put("autoPositionSource", "GPS");
            params.put("autoPosition", PositionDetector.getPositionLabel());
            String s = "";
            // Samples are joined with a trailing separator, so a history of 100 and 50 becomes
            // "100|50|".
            for (Integer i : PositionDetector.getCodeHistory()) {
                s += i + "|";
            }
            params.put("autoPositionSamples", s);
        }
    }

    /**
     * Population variance: squared deviations from the mean divided by the element count, so [1,
     * 3] gives mean 2 and variance 1.
     */
    static public float variance(float[] row) {
        double total = 0;
        for (float d : row) {
            total += d;
        }
        double mean = total / row.length;
        double variance = 0;
        for (float d : row) {
            variance += (d-mean)*(d-mean);
        }
        return ((float)variance) / row.length;
    }

    @SuppressLint ("MissingPermission")
    private void processGpsStatus(GpsStatus status) {
        @SuppressLint ("MissingPermission") int maxSatellites = status.getMaxSatellites();

        Iterator<GpsSatellite> it = status.getSatellites().iterator();
        int cnt = 0;
        float mean = 0;

        // cnt counts only the satellites that pass the filter, and the loop stops once it exceeds
        // the reported maximum.
        while (it.hasNext() && cnt <= maxSatellites ) {
            GpsSatellite satellite = it.next();

            int PRN = satellite.getPrn(); // satellite unique index
            float SNR = satellite.getSnr(); // satellite snr

            // Only satellites with a positive SNR and a PRN below 33 contribute to the mean.
            if (SNR > 0.0 && PRN < 33 ) {
                cnt ++;
                mean += SNR;
            }
        }
        mean = mean/cnt;

        // Shift the window left by one and put the new mean at the end.
        for (int i = 0; i < snrHistory.length-1; i++) {
            snrHistory[i] = snrHistory[i+1];
        }
        snrHistory[snrHistory.length-1] = mean;
        sampleCount++;
        if (sampleCount == snrHistory.length) {
            warmingUp = false;
        }

        // Once the history is full, find the largest SNR difference
        if (!warmingUp) {
            // Each diff is an older sample minus the one nine slots newer, so a positive value is
            // a drop; 30 followed nine samples later by 22 gives 8, above the 6.5 used in
            // scoreSample.
            for (int i = 0; i < snrDiffs.length; i++) {
                snrDiffs[i] = snrHistory[i] - snrHistory[i + 9];
            }
            // While warming up, maxSnrDiff keeps its starting value of 0.
            this.maxSnrDiff = snrDiffs[0];
            for (int i = 1; i < snrDiffs.length; i++) {
                if (snrDiffs[i] > maxSnrDiff) {
                    maxSnrDiff = snrDiffs[i];
                }
            }
        }

        //
        // Get registered cell signal strength
        //
        List<CellInfo> cellInfo = telephonyManager.getAllCellInfo();
        // For each registered cell, its id and dBm overwrite the fields, so with several
        // registered cells the last one in the list wins.
        if (cellInfo != null && !cellInfo.isEmpty()) {
            for (int k = 0; k < cellInfo.size(); k++) {
                if (cellInfo.get(k).isRegistered()) {
                    if (cellInfo.get(k) instanceof CellInfoWcdma) {
                        CellInfoWcdma wcdma = (CellInfoWcdma) cellInfo.get(k);
                        CellSignalStrengthWcdma cellSignalStrength = wcdma.getCellSignalStrength();
                        this.cellId = wcdma.getCellIdentity().getCid();
                        this.cellDbm = cellSignalStrength.getDbm();
                        wcdma.getCellIdentity().getCid();
                        cellSignalStrength.getDbm();
                    } else if (cellInfo.get(k) instanceof CellInfoGsm) {
                        CellInfoGsm gsm = (CellInfoGsm) cellInfo.get(k);
                        CellSignalStrengthGsm cellSignalStrength = gsm.getCellSignalStrength();
                        this.cellId = gsm.getCellIdentity().getCid();
                        this.cellDbm = cellSignalStrength.getDbm();
                        gsm.getCellIdentity().getCid();
                        cellSignalStrength.getDbm();
                    } else if (cellInfo.get(k) instanceof CellInfoLte) {
                        CellInfoLte lte = (CellInfoLte) cellInfo.get(k);
                        CellSignalStrengthLte cellSignalStrength = lte.getCellSignalStrength();
                        this.cellId = lte.getCellIdentity().getCi();
                        this.cellDbm = cellSignalStrength.getDbm();
                        lte.getCellIdentity().getCi();
                        cellSignalStrength.getDbm();
                    } else if (cellInfo.get(k) instanceof CellInfoCdma) {
                        CellInfoCdma cdma = (CellInfoCdma) cellInfo.get(k);
                        CellSignalStrengthCdma cellSignalStrength = cdma.getCellSignalStrength();
                        this.cellId = cdma.getCellIdentity().getBasestationId();
                        this.cellDbm = cellSignalStrength.getDbm();
                        cdma.getCellIdentity().getBasestationId();
                        cellSignalStrength.getDbm();
                    }

                    // Same cell as the previous reading: append the dBm to the window; a new cell
                    // clears every older slot, so scoreCellTrend waits for ten readings from that
                    // cell.
                    if (cellId == lastCellId) {
                        for (int x = 0; x < cellSignalHistory.length - 1; x++) {
                            cellSignalHistory[x] = cellSignalHistory[x + 1];
                        }
                        cellSignalHistory[cellSignalHistory.length - 1] = cellDbm;
                        lastCellId = cellId;

                    } else {
                        for (int x = 0; x < cellSignalHistory.length - 1; x++) {
                            cellSignalHistory[x] = 0;
                        }
                        cellSignalHistory[cellSignalHistory.length - 1] = cellDbm;
                        lastCellId = cellId;
                    }
                }
            }
        }

        // cnt is passed as the satellite count and mean as the average SNR of the counted
        // satellites.
        evaluateState(cnt, mean);
    }

    private void evaluateState(final int sats, final float mean) {

        // The three scoring methods only add to the scores; a strict winner sets positionCode.
        scoreSample(sats, mean);
        scoreCellTrend();
        scoreMagnetic();

        // Example: outdoor 9 from scoreSample, indoor 6 from the cell trend and 3 from the
        // magnetic check give indoor 9, outdoor 9, semi 0; no branch matches and the previous code
        // is kept.
        if (outdoorScore > indoorScore && outdoorScore > semiScore) {
            positionCode = 3;
        } else if (semiScore > indoorScore && semiScore > outdoorScore) {
            positionCode = 2;
        } else if (indoorScore > outdoorScore && indoorScore > semiScore) {
            positionCode = 1;
        } else if (indoorScore == outdoorScore && indoorScore == semiScore) {
            positionCode = 0;
        }
        // Recorded as a confidence value, so the history holds 100, 50, 0 or -1 per evaluation.
        codeHistory.add(PositionDetector.getConfidence());

        // Reset so each evaluation scores only its own sample.
        indoorScore = 0.0f;
        semiScore = 0.0f;
        outdoorScore = 0.0f;
    }

    /**
     * Get string label of last detected position
     * @return String label
     */
    public static String getPositionLabel() {
        switch (positionCode) {
            case 1: return "indoor";
            case 2: return "semi";
            case 3: return "outdoor";
            default: return "unknown";
        }
    }

    /**
     * Satellite-count thresholds are compared with an integer, so sats > 3.5 means at least 4 and
     * sats > 1.5 at least 2.
     */
    @SuppressLint ("MissingPermission")
    private void scoreSample (final int sats, final float mean) {

        // Nothing close to the proximity sensor
        if (this.proximityValue > 3.0f) {

            // Outdoor
            if (this.lightValue > 3000.f && sats > lowerRange) {
                // With at least 4 satellites and light above 3000, outdoor takes this branch
                // outright.
                outdoorScore += 10.0f;
            } else if (mean > highSignalLimit) {
                // high signal
                if (sats > lowerRange) {
                    // Mean SNR above 23: 4 or more satellites score outdoor, 2 or 3 semi, fewer
                    // indoor.
                    outdoorScore += 9.0f;
                } else if (sats > middleRange) {
                    semiScore += 8.0f;
                } else {
                    indoorScore += 9.0f;
                }
            } else if (mean > midSignalLimit) {
                // mid signal
                if (sats > lowerRange) {
                    // Mean from 18 to 23 with 4 or more satellites: a recent SNR drop above 6.5
                    // points to indoor, otherwise semi.
                    if (maxSnrDiff > 6.5) {
                        indoorScore += 9.0f;
                    } else {
                        semiScore += 8.0f;
                    }
                } else {
                    indoorScore += 8.0f;
                }
            } else if (sats < upperRange || mean < lowSignalLimit) {
                // Reached with a mean of at most 18; 4 or fewer satellites, or a mean below 15,
                // score indoor.
                indoorScore += 10.0f;
            } else {
                // else low signal
                calendar = Calendar.getInstance();
                // Only 5 or more satellites with a mean from 15 to 18 get here; between hours 10
                // and 16 low light decides, otherwise an SNR drop, and nothing is added when the
                // test fails.
                if (calendar.get(Calendar.HOUR_OF_DAY) > 9 && calendar.get(Calendar.HOUR_OF_DAY) < 17) {
                    // time between 10:00 and 16:59
                    if (lightValue < 1500) {
                        indoorScore += 9.0f;
                    }
                } else {
                    if (maxSnrDiff > 6.5) {
                        indoorScore += 7.0f;
                    }
                }
            }
        } else {
            // Proximity sensor covered or not reporting
            if (sats > 4.5) {
                // The checks in this branch are independent, so several can add; with 5 or more
                // satellites, a mean above 21 scores outdoor.
                if (mean > highSignalLimit - 2.0f) {
                    outdoorScore += 9.0f;
                }
                if (maxSnrDiff > 6.5
                        && mean < lowerRange - 2.0f) {
                    indoorScore += 7.0f;
                }
            }
            if (sats > 2.5) {
                // With 3 or more satellites, a mean strictly between 16 and 21 scores semi.
                if (mean > midSignalLimit - 2.0f
                        && mean < highSignalLimit - 2.0f) {
                    semiScore += 7.0f;
                }
            }
            // Up to 2 satellites with a mean below 13 add indoor 9, and with no satellites a
            // further 10 is added.
            if (sats < 2.5 && mean < lowSignalLimit - 2.0f) {
                indoorScore += 9.0f;
            }
            if (sats < 0.5) {
                indoorScore += 10.0f;
            }
        }
    }

    /**
     * Get current position score
     * @return int -1 - unknown, 0 - Outdoors, 50 - SemiOutdoors, 100 - Indoors
     */
    public static Integer getConfidence() {
        switch (positionCode) {
            case 1: return 100;
            case 2: return 50;
            case 3: return 0;
            default: return -1;
        }
    }

    private void registerSensors() {
        // The full list is scanned only to learn which types exist; the default sensor of each
        // present type is then registered with normal delay.
        List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ALL);
        for (Sensor s : list) {
            if (s.getType() == Sensor.TYPE_LIGHT) {
                hasLightSensor = true;
            }
            if (s.getType() == Sensor.TYPE_PROXIMITY) {
                hasProximitySensor = true;
            }
            if (s.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                hasMagneticSensor = true;
            }
        }

        if (hasLightSensor) {
            lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            sensorManager.registerListener(sensorListener, lightSensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (hasProximitySensor) {
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            sensorManager.registerListener(sensorListener, proximitySensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (hasMagneticSensor) {
            magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            sensorManager.registerListener(sensorListener, magneticSensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    private void scoreCellTrend () {
        // Slot 0 is nonzero only after ten readings from one cell; newest minus oldest above 10
        // dBm scores outdoor and below -10 indoor, so -95 rising to -80 gives 15.
        if (cellSignalHistory[0] != 0) {
            float diff = cellSignalHistory[cellSignalHistory.length - 1] - cellSignalHistory[0];
            if (diff > 10) outdoorScore += 6;
            else if (diff < -10) indoorScore += 6;
        }
    }

    private void scoreMagnetic () {
        // The current magnitude is pushed once per evaluation; after ten evaluations a variance
        // above 150 adds indoor 3.
        for (int i = 0; i < magneticHistory.length-1; i++) {
            magneticHistory[i] = magneticHistory[i+1];
        }
        magneticHistory[magneticHistory.length-1] = magneticMagnitude;
        // magneticVariance keeps its previous value while slot 0 is still zero.
        if (magneticHistory[0] != 0) {
            this.magneticVariance = variance(magneticHistory);
            if (this.magneticVariance > 150) {
                indoorScore += 3.0f;
            }
        }
    }

    private void initThresholds() {
        // The three limits are compared with the mean SNR, and the three ranges with satellite
        // counts, in scoreSample.
        highSignalLimit = 23f;
        midSignalLimit = 18f;
        lowSignalLimit = 15f;
        upperRange = 4.5f;
        lowerRange = 3.5f;
        middleRange = 1.5f;
    }

    @SuppressLint ("MissingPermission")
    private void startLocationUpdates () {
        // Android R and later use the GNSS status callback, older versions the GpsStatus listener;
        // both lead to processGpsStatus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            locationManager.registerGnssStatusCallback(gnssStatusCallback);
        } else {
            locationManager.addGpsStatusListener(gpsStatusListener);
        }
        // Fixes every 1000 ms or 1 m go to locationListener, whose methods do nothing; only
        // satellite status drives scoring.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1.0f, locationListener);
    }

    /**
     * Start detecting
     */
    public void start() {
        // History is emptied on each start, so getCodeHistory covers only the current run.
        codeHistory.clear();
        registerSensors();

        locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        // Without the GPS provider enabled or fine location granted, only sensors are registered
        // and no evaluation runs.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Updates are requested on the main thread, whose Looper delivers the listener
                // callbacks.
                Executor executor = ContextCompat.getMainExecutor(appContext);
                executor.execute(() -> {
                    startLocationUpdates ();
                });
            }
        }
    }

    /**
     * Stop detection
     */
    public void stop () {
        // Any exception while unregistering is swallowed; the static position and history are left
        // as they are.
        try {
            sensorManager.unregisterListener(sensorListener);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
            } else {
                locationManager.removeGpsStatusListener(gpsStatusListener);
            }
            locationManager.removeUpdates(locationListener);
        } catch (Exception e) {
        }
    }

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // Proximity and light keep only the first value of each event.
            if(sensorEvent.sensor.getType() == Sensor.TYPE_PROXIMITY){
                proximityValue = sensorEvent.values[0];
            }
            if(sensorEvent.sensor.getType() == Sensor.TYPE_LIGHT){
                lightValue = sensorEvent.values[0];
            }
            if(sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD){
                final float x = sensorEvent.values[0];
                final float y = sensorEvent.values[1];
                final float z = sensorEvent.values[2];
                // Magnitude of the three axes, so 30, 40 and 0 give 50.
                magneticMagnitude = (float) Math.sqrt((x * x) + (y * y) + (z * z));
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }
    };

    private GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            // Each event re-checks fine location permission and skips processing when it is not
            // granted.
            if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            processGpsStatus(locationManager.getGpsStatus(null));
        }
    };

    @TargetApi(Build.VERSION_CODES.N)
    private GnssStatus.Callback gnssStatusCallback = new GnssStatus.Callback() {
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            if (appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            GpsStatus gpsStatus = null;
            // The GnssStatus is wrapped as a GpsStatus so one processGpsStatus serves both paths;
            // the wrapping is limited to R and later, the versions that register this callback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                gpsStatus = GpsStatus.create(status, 0);
            }
            processGpsStatus(gpsStatus);
        }
    };

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(@NonNull Location location) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(@NonNull String provider) {

        }

        @Override
        public void onProviderDisabled(@NonNull String provider) {

        }
    };
}
