package app.location;

import android.content.Context;
import android.location.Location;
import android.net.TrafficStats;
import android.telephony.TelephonyManager;

import app.config.Config;
import app.module.TelephonyProvider;
import app.util.ConfigUtils;
import app.util.NetworkUtils;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Services.PassiveMeasurementsService;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared singleton that samples the device-wide byte counters every 200 ms on two background
 * threads: one builds a smoothed rx/tx average, the other records instantaneous rates while rate
 * recording is on.
 */
public class TrafficMonitor {
    private Thread average1Thread = null; //для сэмплирования
    private Thread average2Thread = null; //для записи мгновенной скорости

    private Config networkInfo = null;    //набор настроек определения среднего потока
    private Context context = null;       //контекст, нужен для определения типа сети
    private Location location = null;

    /**
     * A value of -1 means no stable average yet; it is published only after five consecutive
     * accepted means, and it returns to -1 on stop() and whenever the sampler thread exits.
     */
    private volatile double rxAverageMbps = -1;//среднее входящего потока, Mbit/s
    private volatile double txAverageMbps = -1;//среднее исходящего потока, Mbit/s

    private volatile List<Double> rxTrafficWindow = new ArrayList<>();//записанные сэмплы
    private volatile List<Double> txTrafficWindow = new ArrayList<>();//записанные сэмплы

    private volatile boolean enableSampleRecording = false;

    private volatile boolean recordSpeed = false;
    private volatile List<Double> rxSpeedMbit = new ArrayList<>();//мгновенный средний рейт
    private volatile List<Double> txSpeedMbit = new ArrayList<>();//мгновенный средний рейт

    //для отслеживания TOTAL потока за всю сессию
    private long totalRxBaseLine = 0;
    private long totalTxBaseLine = 0;
    private long mobileRxBaseLine = 0;
    private long mobileTxBaseLine = 0;

    private static TrafficMonitor instance;

    private TrafficMonitor() {
    }

    public static TrafficMonitor getInstance() {
        if (instance == null) {
            synchronized (TrafficMonitor.class) {
                if (instance == null) {
                    instance = new TrafficMonitor();
                }
            }
        }

        return instance;
    }
    //------------------------------------
    public synchronized void disableRateRecording() {
        recordSpeed = false;
        rxSpeedMbit.clear();
        txSpeedMbit.clear();
    }

    /**
     * Returns the collected rates and empties the list, so each rate is handed out only once.
     */
    public synchronized List<Double> takeRxRates() {
        List<Double> copy = new ArrayList<>(rxSpeedMbit);
        rxSpeedMbit.clear();
        return copy;
    }

    public synchronized List<Double> takeTxRates() {
        List<Double> copy = new ArrayList<>(txSpeedMbit);
        txSpeedMbit.clear();
        return copy;
    }

    public void snapshotTrafficBaseline() {
        try {
            totalRxBaseLine = TrafficStats.getTotalRxBytes();
            totalTxBaseLine    = TrafficStats.getTotalTxBytes();
            mobileRxBaseLine   = TrafficStats.getMobileRxBytes();
            mobileTxBaseLine   = TrafficStats.getMobileTxBytes();
        }
        catch (Exception e) { EDebug.log(e); }
    }

    /**
     * Byte deltas in the order total rx, total tx, mobile rx, mobile tx. Before any snapshot the
     * baselines are 0, so these are the raw counters.
     */
    public Long[] getTrafficSinceBaseline() {
        long totalRx = TrafficStats.getTotalRxBytes()     - totalRxBaseLine;
        long totalTx = TrafficStats.getTotalTxBytes()     - totalTxBaseLine;
        long mobRx = TrafficStats.getMobileRxBytes()   - mobileRxBaseLine;
        long mobTx = TrafficStats.getMobileTxBytes()   - mobileTxBaseLine;
        return new Long[] {totalRx, totalTx, mobRx, mobTx};
    }

    public void start(Context context, Location location) {
        this.context = context;
        this.location = location;

        //запустить мониторинг, если его не было
        if (average1Thread == null || average1Thread.getState() == Thread.State.TERMINATED) {
            startAverage1Thread();
        }

        if (average2Thread == null || average2Thread.getState() == Thread.State.TERMINATED) {
            startAverage2Thread();
        }
    }

    /**
     * Type names must match exactly, including case.
     */
    public boolean isSlowNetwork(double speedMbps, String type) {
        // 2G
        if ((speedMbps < 0.064) && ("GPRS".contentEquals(type)    || "EDGE".contentEquals(type) || "CDMA".contentEquals(type)
                || "1xRTT".contentEquals(type) || "IDEN".contentEquals(type) || "GSM".contentEquals(type)))
        {
            return true;
        }

        // 3G
        if ((speedMbps < 0.128) && ("UMTS".contentEquals(type)    || "EVDO_0".contentEquals(type) || "EVDO_A".contentEquals(type)
                || "HSUPA".contentEquals(type) || "HSDPA".contentEquals(type) || "EVDO_B".contentEquals(type)
                || "EHRPD".contentEquals(type) || "HSPAP".contentEquals(type) || "HSPA".contentEquals(type) || "TD_SCDMA".contentEquals(type)))
        {
            return true;
        }

        // остальные типы сети
        if (speedMbps < 0.384)
            return true;

        return false;
    }

    /**
     * Interrupted threads leave at their next sleep or loop check. The averages are reset here
     * without waiting for them.
     */
    public void stop() {
        if (average1Thread != null) {
            average1Thread.interrupt();
            average1Thread = null;
        }

        if (average2Thread != null) {
            average2Thread.interrupt();
            average2Thread = null;
        }

        rxAverageMbps = -1;
        txAverageMbps = -1;
    }

    public synchronized double getRxAverage() {
        return rxAverageMbps;
    }

    public synchronized double getTxAverage() {
        return txAverageMbps;
    }

    public synchronized void enableSampleCollection() {
        enableSampleRecording = true;
    }

    /**
     * Turning collection off also discards samples that have not been taken.
     */
    public synchronized void disableSampleCollection() {
        enableSampleRecording = false;
        rxTrafficWindow.clear();
        txTrafficWindow.clear();
    }

    public synchronized List<Double> takeRxSamples() {
        List<Double> copy = new ArrayList<>(rxTrafficWindow);
        rxTrafficWindow.clear();
        return copy;
    }

    public synchronized List<Double> takeTxSamples() {
        List<Double> copy = new ArrayList<>(txTrafficWindow);
        txTrafficWindow.clear();
        return copy;
    }

    public synchronized void enableRateRecording() {
        recordSpeed = true;
    }

    private void startAverage2Thread() {
        average2Thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!Thread.interrupted()) {
                        //текущее системное время для определения окна обзора
                        long testStart = System.currentTimeMillis();
                        //стартовые значения потоков
                        double rxStart = getRxMegabytes();
                        double txStart = getTxMegabytes();

                        Thread.sleep(200);

                        double rxEnd = getRxMegabytes();
                        double txEnd = getTxMegabytes();
                        //текущий рейт за 200 мс
                        long span = System.currentTimeMillis() - testStart;
                        double rxBits = (rxEnd - rxStart) * 8;
                        double rxInst = rxBits / (span / 1000.0);
                        double txBits = (txEnd - txStart) * 8;
                        double txInst = txBits / (span / 1000.0);

                        synchronized (TrafficMonitor.this) {
                            if (recordSpeed) {
                                // Only non-negative rates are stored, rounded to two decimals.
                                if (rxInst >= 0) rxSpeedMbit.add(NetworkUtils.roundDouble(rxInst, 2));
                                if (txInst >= 0) txSpeedMbit.add(NetworkUtils.roundDouble(txInst, 2));
                            }
                        }
                    }
                }
                catch (Exception e) { EDebug.log(e); }
            }
        });

        average2Thread.start();
    }

    private void startAverage1Thread() {
        average1Thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Mode at thread start, compared on each pass to detect a mode switch.
                    boolean activeTest = PassiveMeasurementsService.activeTestRunning;

                    // 30% margins apply when the config, its settings or its margin settings are
                    // missing or fail to load.
                    double activePct = 30;
                    double passivePct = 30;

                    try {
                        //получить конфиг по последней локе
                        networkInfo = ConfigUtils.getConfig2(context, location);

                        //Чтобы не дёргать проценты у поста постоянно, проверяем
                        if (networkInfo != null) {
                            if (networkInfo.getSettings() != null) {
                                if (networkInfo.getSettings().getPassiveMeasurement() != null) {
                                    activePct = networkInfo.getSettings().getPassiveMeasurement().getThroughputPercentLimitForActiveTests(context);
                                    passivePct = networkInfo.getSettings().getPassiveMeasurement().getThroughputPercentLimitForNonActiveTests(context);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        EDebug.log(ex);
                    }

                    TelephonyProvider.getInstance().getTelephonyManager(context);

                    //кусок до фильтров
                    List<Double> sixSamplesRx = new ArrayList<>();
                    List<Double> sixSamplesTx = new ArrayList<>();

                    //конечные значения, сюда же записываем проверенные средние
                    List<Double> unchRx = new ArrayList<>();
                    List<Double> unchTx = new ArrayList<>();

                    TelephonyManager telephonyManager = TelephonyProvider.getInstance().getTelephonyManager(context);

                    while (!Thread.interrupted()) {

                        String networkType = NetworkUtils.getNetworkTypeName(context, telephonyManager);

                        //текущее системное время для определения окна обзора
                        long testStart = System.currentTimeMillis();
                        //стартовые значения потоков
                        double rxStart = getRxMegabytes();
                        double txStart = getTxMegabytes();

                        Thread.sleep(200);

                        double rxEnd = getRxMegabytes();
                        double txEnd = getTxMegabytes();
                        //текущий рейт за 200 мс
                        long span = System.currentTimeMillis() - testStart;
                        double rxBits = (rxEnd - rxStart) * 8;
                        // Example: 0.5 MB counted over a measured 200 ms gives 0.5 × 8 = 4 Mbit /
                        // 0.2 s = 20 Mbit/s. The actual span is used because the sleep can
                        // overrun.
                        double rxInst = rxBits / (span / 1000.0);
                        double txBits = (txEnd - txStart) * 8;
                        double txInst = txBits / (span / 1000.0);

                        synchronized (TrafficMonitor.this) {
                            if (enableSampleRecording) {
                                rxTrafficWindow.add(rxInst);
                                txTrafficWindow.add(txInst);
                            }
                        }

                        // The margin is chosen from the current mode on every pass. Example: a
                        // configured 30 becomes 0.30.
                        double curPctMargin = PassiveMeasurementsService.activeTestRunning ? activePct : passivePct;
                        //перевести в коэффициент [0..1]
                        curPctMargin /= 100;

                        //при смене режима накопленные средние сбрасываются
                        if (activeTest != PassiveMeasurementsService.activeTestRunning) {
                            unchRx.clear();
                            unchTx.clear();
                            rxAverageMbps = -1;
                            txAverageMbps = -1;
                        }

                        //RX
                        sixSamplesRx.add(rxInst);
                        // Sliding window of the last five instantaneous rates; its mean smooths
                        // out single 200 ms spikes before the margin check.
                        if (sixSamplesRx.size() > 5) sixSamplesRx.remove(0);

                        double rxCurMean = average(sixSamplesRx);

                        if (!unchRx.isEmpty()) {
                            double rxCurAverage = average(unchRx);

                            // Relative deviation of the current mean from the average of accepted
                            // means. Example: average 10, mean 13.5, margin 0.30 gives 0.35 >
                            // 0.30, so the run is discarded. Accepted means are always at least
                            // 0.384, so the divisor is positive.
                            if (Math.abs(rxCurMean - rxCurAverage) / rxCurAverage > curPctMargin)
                                unchRx.clear();

                            // The check and publish happen before the current mean is added, so
                            // the published value covers only earlier means. After a clear, the
                            // average stays -1 until five new means have been accepted.
                            if (unchRx.size() >= 5) rxAverageMbps = average(unchRx);
                            if (unchRx.size() < 5) rxAverageMbps = -1;
                        }

                        // Means that count as slow are never accepted. The mean that caused a
                        // clear becomes the first member of the new run.
                        if (!isSlowNetwork(rxCurMean, networkType)) unchRx.add(rxCurMean);

                        //TX
                        sixSamplesTx.add(txInst);
                        if (sixSamplesTx.size() > 5) sixSamplesTx.remove(0);

                        double txCurMean = average(sixSamplesTx);

                        if (!unchTx.isEmpty()) {
                            double txCurAverage = average(unchTx);

                            if (Math.abs(txCurMean - txCurAverage) / txCurAverage > curPctMargin)
                                unchTx.clear();

                            if (unchTx.size() >= 5) txAverageMbps = average(unchTx);
                            if (unchTx.size() < 5) txAverageMbps = -1;
                        }

                        if (!isSlowNetwork(txCurMean, networkType)) unchTx.add(txCurMean);

                        activeTest = PassiveMeasurementsService.activeTestRunning;
                    }
                } catch (InterruptedException ex) {
                    //штатная остановка потока
                } catch (Exception ex) {
                    EDebug.log(ex);
                }

                // Reached on interrupt or on any error, so callers never see a stale average after
                // the sampler ends.
                rxAverageMbps = -1;
                txAverageMbps = -1;
            }
        });

        average1Thread.start();
    }

    private double getRxMegabytes() {
        // Decimal megabytes (1,000,000 bytes), matching the Mbit/s rates.
        return TrafficStats.getTotalRxBytes() / (1000.0 * 1000);
    }

    private double getTxMegabytes() {
        return TrafficStats.getTotalTxBytes() / (1000.0 * 1000);
    }


    /**
     * A null or empty list yields 0, and a negative mean is clamped to 0.
     */
    private double average(List<Double> values) {
        if (values == null || values.isEmpty()) return 0;

        double s = 0;
        for (Double d : values) {
            s = s + d;
        }

        double mean = s / values.size();

        return mean >= 0 ? mean : 0;
    }
}
