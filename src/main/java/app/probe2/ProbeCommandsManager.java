/*
 * Runs batches of network-probe commands, joins their answers into one string, and can upload that
 * string with device, cell and location context as a JSON record. runCommandWithListener splits
 * the batch on "<CMD>" and sends each piece, by its prefix, to ProbeCommands, VideoTestCommands or
 * PacketLossTwamp. When "logc" is among the request's result targets, it passes the joined answer
 * to buildLogCData, which builds the record and hands it to sendToLogC. sendToLogC posts the
 * record and, when the reply is not 200, stores it in the local database; sendBackupToLogC posts a
 * caller-given JSON string to the same endpoint. The static fields usedMb and serviceState are
 * shared by all callers and overwritten by later runs, while getCellInfoMap,
 * getSignalStrengthString and the small helpers read radio, Wi-Fi and package state on their own.
 */
package app.probe2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Looper;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.PacketLossTwamp;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Workers.ConfigWorker;

import app.api.ApiClient;
import com.bradania.android.sdk.Room.BackupData;
import app.cell.CellIdentityUtils;
import app.location.ConfigJobHelper;
import app.location.GdprChecker;
import app.location.PositionDetector;
import app.location.UpnpGatewayFinder;
import app.log.ClearLogCommand;
import app.model.RouterInfo;
import app.log.SignalLogger;
import app.module.TelephonyProvider;
import permission.PermissionChecker;
import app.util.ConfigUtils;
import app.util.DebugManager;
import app.util.DeviceInfoAppender;
import app.util.LocationUtils;
import app.util.NetworkUtils;
import app.util.SettingsStore;
import app.util.SignalDecoder;
import app.util.SignalDecoderAlt;
import app.util.SignalRanges;
import app.util.SignalRangesAlt;
import app.util.SignalRangesLite;
import app.util.SignalValueConverter;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import voip.VoIPCallTask;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members and keeps no per-instance state, so every caller shares usedMb and
 * serviceState.
 */
public final class ProbeCommandsManager {

    /**
     * Mobile traffic in megabytes for the latest run, written near the end of
     * runCommandWithListener; for example 3,145,728 bytes gives 3.0. It is reset to 0 at the start
     * of each run, so a run that ends empty or through the catch block leaves 0. A run skipped for
     * roaming returns before the reset and leaves the earlier value.
     */
    public static float usedMb;
    /**
     * Last ServiceState passed to setServiceState by the callback registered in
     * runCommandWithListener on API 28 and later; it keeps its old value until a new state
     * arrives.
     */
    public static ServiceState serviceState;

    /**
     * Returns null for a null manager; otherwise it gets a numeric type and turns it into a
     * display label. A type of 0, or a getNetworkType call that throws, sends it to
     * NetworkUtils.getDataNetworkType first.
     */
    public static String getNetworkTypeName(Context context, TelephonyManager telephonyManager) {
        if (telephonyManager == null) {
            return null;
        }
        // Starting at 0 means a throwing getNetworkType ends on the same fallback path as a
        // reported 0.
        int networkType = 0;
        try {
            networkType = telephonyManager.getNetworkType();
        } catch (Exception e) {
            // тип сети останется неизвестным
        }
        //Если тип сети неизвестен - пробуем получить его другим способом
        if (networkType == 0) {
            // The fallback may return null; the type then stays 0 and ends in the default branch,
            // which builds an UNKNOWN label.
            Integer fallbackType = NetworkUtils.getDataNetworkType(context, telephonyManager);
            if (fallbackType != null) {
                networkType = fallbackType;
            }
        }
        // Each listed code maps to one fixed label, and 20, 100 and 101 all give "NR"; any other
        // value, including 0, goes to the default branch.
        switch (networkType) {
            case 1:
                return "GPRS";
            case 2:
                return "EDGE";
            case 3:
                return "UMTS";
            case 4:
                return "CDMA";
            case 5:
                return "CDMA - EvDo rev. 0";
            case 6:
                return "CDMA - EvDo rev. A";
            case 7:
                return "CDMA - 1xRTT";
            case 8:
                return "HSDPA";
            case 9:
                return "HSUPA";
            case 10:
                return "HSPA";
            case 11:
                return "iDEN";
            case 12:
                return "CDMA - EvDo rev. B";
            case 13:
                return "LTE";
            case 14:
                return "CDMA - eHRPD";
            case 15:
                return "HSPA+";
            case 16:
                return "GSM";
            case 17:
                return "TD_SCDMA";
            case 18:
                return "IWLAN";
            case 19:
                return "LTE_CA";
            case 20:
            case 100:
            case 101:
                return "NR";
            default: {
                // For an unmapped code the label carries the code plus the active connection when
                // one is known: code 0 on Wi-Fi gives "UNKNOWN_0_WIFI", on mobile with subtype 13
                // "UNKNOWN_0_13", and with no active network "UNKNOWN_0_".
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager == null) {
                    // Without a connectivity service nothing follows the last underscore, for
                    // example "UNKNOWN_0_".
                    return "UNKNOWN_" + networkType + "_";
                }
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                String activeType = "";
                if (activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    activeType = String.valueOf(activeNetworkInfo.getSubtype());
                } else if (activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    activeType = "WIFI";
                }
                return "UNKNOWN_" + networkType + "_" + activeType;
            }
        }
    }

    /**
     * Same as runCommandWithListener with a null callback, which VOIP commands then receive after
     * the cast.
     */
    public static String runCommand(Context ctx, LaunchRequest lr) {
        return runCommandWithListener(ctx, lr, null);
    }

    /**
     * Returns null when the run is skipped for roaming and "" when no command added text.
     * Otherwise it returns the joined results, with "<CMD>" between commands, router fields on
     * Wi-Fi, and "|ERROR=RunCommandCrash: ..." if anything throws. voipCallback is cast to
     * VoIPCallTask.Callback only for a VOIP command, so an object of another type throws there,
     * lands in the catch below and becomes that error string.
     */
    public static String runCommandWithListener(Context ctx, LaunchRequest lr, Object voipCallback) {
        DebugManager.getInstance().takeSnapshot(ctx, DebugManager.DebugEvent.LOG_C_RUN_COMMAND_IN_PROGRESS);

        //Если подключены к мобильной сети в роуминге то выходим
        boolean isRoaming = NetworkUtils.isRoaming(ctx, TelephonyProvider.getInstance().getActiveTelephonyManager(ctx));
        // All three conditions must hold to skip: the request forbids roaming, the device is
        // roaming, and Wi-Fi is not connected. An active Wi-Fi connection therefore lets commands
        // run while roaming.
        if (!lr.allowRoaming && isRoaming && !NetworkUtils.isWifiConnected(ctx)) {
            EDebug.l("SDK::Conf skip cmd:roaming");
            return null;
        }

        EDebug.l("ProbeCommandsManager::RunCommand()::======= CMD =======");
        EDebug.l(lr.commandId + " | " + lr.commands);

        //SIGNAL LOGGER
        if (Build.VERSION.SDK_INT >= 28) {
            // The method reference only stores each delivered ServiceState in the static field. It
            // is registered before the try block, so a crash later in the run does not undo the
            // registration.
            final NetworkUtils.ServiceStateCallback serviceStateChangeCallback = ProbeCommandsManager::setServiceState;
            NetworkUtils.listenServiceState(ctx, serviceStateChangeCallback);
        }

        try {
            // The active-test flag is set here and cleared on every later exit: before the
            // empty-response return, before the normal return, and in the catch block.
            NetworkUtils.sendActiveTestState(ctx, true);

            // These four collections are passed to ProbeCommands.startEventThread and later handed
            // to buildLogCData, which copies the two maps and the summary into the record for the
            // default data subscription.
            HashMap<Long, String> serviceStateHashMap = new HashMap<>();
            HashMap<Long, String> signalStrengthHashMap = new HashMap<>();
            SignalLogger signalLogger = new SignalLogger();
            ArrayList<String> activeConnectionList = new ArrayList<>();

            ProbeCommands.startEventThread(ctx, serviceStateHashMap, signalStrengthHashMap, signalLogger, activeConnectionList);

            // Both shared values are cleared per run so that a crashed or empty run does not
            // report figures from an earlier one.
            usedMb = 0;
            ProbeCommands.lastResult = "";

            //TRAFFIC
            long startUsedBytes = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
            EDebug.l("ProbeCommandsManager:RunCommand():: getMobileRxBytes = " + TrafficStats.getMobileRxBytes() + " | getMobileTxBytes = " + TrafficStats.getMobileTxBytes() + " | startUsedBytes = " + startUsedBytes);

            long stm = System.currentTimeMillis();

            String commandNumber = "";
            String response = "";
            // Pattern.quote makes "<CMD>" a literal delimiter. Element 0 is whatever comes before
            // the first marker and is never run, so the loop starts at 1; for example
            // "<CMD>PING|a<CMD>DN2IP|b" splits into "", "PING|a" and "DN2IP|b".
            String[] totalCommandList = lr.commands.split(Pattern.quote("<CMD>"));
            for (int i = 1; i < totalCommandList.length; i++) {
                EDebug.l("ProbeCommandsManager:RunCommand: %s", totalCommandList[i]);
                // In low-bandwidth mode only PING, DN2IP, IP2DN and TRACERT commands run; others
                // are skipped with continue and add no text.
                if (PermissionChecker.getInstance(ctx).isLowBandwidthOnly()) {
                    boolean LowBandwidthTests =
                            (totalCommandList[i].startsWith("PING|")) ||
                                    (totalCommandList[i].startsWith("DN2IP|")) ||
                                    (totalCommandList[i].startsWith("IP2DN|")) ||
                                    (totalCommandList[i].startsWith("TRACERT|"));
                    if (!LowBandwidthTests) {
                        EDebug.l("ProbeCommandsManager:RunCommand: LowBandwidthTests only!");
                        continue;
                    }
                }

                // The limit is checked only between commands and is compared with elapsed
                // milliseconds. A command that has already started runs to its end; only TRACERT
                // receives stm and the limit itself. With a limit of 60000, a check at 61000 ms
                // after start appends "|CANCELLED" and ends the loop.
                if (lr.timeLimit > 0) {
                    //ТАЙМ МЕНЕДЖЕР: ЕСЛИ ВРЕМЯ ИСТЕКЛО - ВЫХОДИМ
                    if (System.currentTimeMillis() - stm > lr.timeLimit) {
                        response += "|CANCELLED";
                        break;
                    }
                }

                // Putting the separator before every command after the first keeps result
                // positions in step with the command positions of the batch.
                if (i > 1) {
                    response += "<CMD>";
                }

                // Despite its name, this holds the whole command text, prefix and arguments, which
                // each handler parses itself.
                commandNumber = totalCommandList[i];

                // The trailing pipe in every prefix keeps similar names apart, so "HTTPGET|" does
                // not match "HTTPGETFULL|" and the order of the branches does not matter. A
                // command with no matching prefix adds nothing beyond its separator.
                if (commandNumber.startsWith("PUBLICIP|")) {
                    response += ProbeCommands.getPublicIp(commandNumber);
                } else if (commandNumber.startsWith("PROVIDERLOCATION|")) {
                    response += ProbeCommands.getLocationJson(ctx);
                } else if (commandNumber.startsWith("NETWORKINFO|")) {
                    response += ProbeCommands.getNetworkInfo(ctx);
                } else if (commandNumber.startsWith("DHCPINFO|")) {
                    response += ProbeCommands.getDhcpInfo(ctx);
                } else if (commandNumber.startsWith("WIFIINFO|")) {
                    response += ProbeCommands.getWifiInfo(ctx);
                } else if (commandNumber.startsWith("WIFISCAN|")) {
                    response += ProbeCommands.scanWifiNetworks(ctx);

                } else if (commandNumber.startsWith("PING|")) {
                    response += ProbeCommands.runPing(commandNumber);
                } else if (commandNumber.startsWith("TCPPING|")) {
                    response += ProbeCommands.tcpPing(commandNumber);
                } else if (commandNumber.startsWith("TRACERT|")) {
                    response += ProbeCommands.getTraceRoute(commandNumber, stm, lr.timeLimit);
                } else if (commandNumber.startsWith("IP2DN|")) {
                    response += ProbeCommands.reverseLookup(commandNumber);
                } else if (commandNumber.startsWith("DN2IP|")) {
                    response += ProbeCommands.resolveHostAddresses(commandNumber);
                } else if (commandNumber.startsWith("SCREENSIZE|")) {
                    response += ProbeCommands.getScreenSize();
                } else if (commandNumber.startsWith("TCPCONNECT|")) {
                    response += ProbeCommands.tcpConnect(commandNumber);
                } else if (commandNumber.startsWith("HTTPGET|")) {
                    response += ProbeCommands.getHttpGetResponse(commandNumber);
                } else if (commandNumber.startsWith("HTTPGETFULL|")) {
                    response += ProbeCommands.getHttpGetFullResponse(commandNumber);
                } else if (commandNumber.startsWith("HTTPGETGGC|")) {
                    response += ProbeCommands.extractGoogleVideoUrls(commandNumber);
                } else if (commandNumber.startsWith("HTTPPOSTFULL|")) {
                    response += ProbeCommands.httpPostFullResponse(commandNumber);
                } else if (commandNumber.startsWith("PAGELOADWPTCEF|")) {
                    response += ProbeCommands.getPageLoadResponse(ctx, commandNumber);
                } else if (commandNumber.startsWith("NETFLIXSPEEDTEST|")) {
                    response += ProbeCommands.getNetflixSpeedTestResponse(ctx, commandNumber);
                } else if (commandNumber.startsWith("NETFLIXDLSPEEDTEST|")) {
                    response += ProbeCommands.fetchNetflixSpeedTest(ctx, commandNumber);
                } else if (commandNumber.startsWith("DEVICEINFO|")) {
                    response += ProbeCommands.getDeviceInfo();
                } else if (commandNumber.startsWith("TELEPHONYMANAGER|")) {
                    response += ProbeCommands.getTelephonyInfo(ctx);
                } else if (commandNumber.startsWith("ROUTERSPEEDTEST|")) {
                    response += ProbeCommands.runTest(ctx, commandNumber);
                } else if (commandNumber.startsWith("ROUTERINFO|")) {
                    response += ProbeCommands.getDeviceInfo(ctx, commandNumber);
                } else if (commandNumber.startsWith("TWAMP|")) {
                    // The TWAMP test gets the raw command text and its result is appended
                    // unchanged.
                    String twampResponse = PacketLossTwamp.runTest((commandNumber));
                    response += twampResponse;
                } else if (commandNumber.startsWith("VIDEOTEST|")) {
                    String videotestResponse = VideoTestCommands.runVideoTest(ctx, commandNumber);
                    response += videotestResponse;
                } else if (commandNumber.startsWith("VIDEOTESTADAPTIVE|")) {
                    String videotestResponse = VideoTestCommands.runAdaptiveVideoTest(ctx, commandNumber);
                    response += videotestResponse;
                } else if (commandNumber.startsWith("AKAMAI|")) {
                    String akamai = ProbeCommands.scheduleAkamaiWorker(ctx, commandNumber);
                    response += akamai;
                } else if (commandNumber.startsWith("SPEEDTESTCLIENT|")) {
                    // This handler also receives the whole LaunchRequest. A non-empty result gets
                    // a status suffix: text containing "ERROR=" ends with "|TestStatus=ERROR", any
                    // other text with "|TestStatus=OK", and an empty result is left empty.
                    String speedTestResult = ProbeCommands.buildResponse(ctx, commandNumber, lr);
                    if (!speedTestResult.isEmpty()) {
                        if (speedTestResult.contains("ERROR=")) {
                            speedTestResult += "|TestStatus=ERROR";
                        } else {
                            speedTestResult += "|TestStatus=OK";
                        }
                    }
                    response += speedTestResult;
                } else if (commandNumber.startsWith("VOIP|")) {
                    // A null callback passes through the cast, which is the case when the run
                    // started from runCommand.
                    String voipResult = ProbeCommands.getVoIPResponse(ctx, commandNumber, (VoIPCallTask.Callback) voipCallback);
                    response += voipResult;
                }
            }

            //СТОП СЕРВИС ЕСЛИ БЫЛ ЗАПУЩЕН
            ProbeCommands.stopPhoneStateListener(ctx);

            // Matches substrings of the whole batch, so any command whose name contains
            // "SPEEDTEST", such as "ROUTERSPEEDTEST|", also updates the last speed-test time.
            if (isSpeedTestCommand(lr.commands)) {
                SettingsStore.getInstance(ctx).setLastSpeedTestTime(System.currentTimeMillis());
            }

            NetworkUtils.sendActiveTestState(ctx, false);

            //ВОЗВРАЩЕМ ЕСЛИ РЕЗУЛЬТА НЕТ
            if (response.isEmpty()) {
                return response;
            }

            // Router fields are added only on Wi-Fi and only when the batch text contains none of
            // ROUTERSPEEDTEST, ROUTERINFO or CONFIG. The call blocks until the gateway search
            // thread in getRouterInfo has finished.
            if (NetworkUtils.isWifiConnected(ctx)) {
                //Если подключены к wi-fi и CMD не для спидчека то добавляем инфу о роутере
                if (
                        !lr.commands.contains("ROUTERSPEEDTEST") && !lr.commands.contains("ROUTERINFO") && !lr.commands.contains("CONFIG")
                ) {
                    response += getRouterInfo(ctx);
                }
            }

            EDebug.l("ProbeCommandsManager:RESULT: %s", response);

            // The upload runs synchronously, including a possible blocking location request and
            // the network post. Because the final byte counters are read afterwards, its mobile
            // traffic is counted in usedMb.
            if (lr.resultTargets.contains("logc")) {
                buildLogCData(ctx, lr.commands, response, ConfigJobHelper.lastLocation
                        , signalStrengthHashMap, serviceStateHashMap, signalLogger, activeConnectionList);
            }

            // The counters are read after the upload, so usedMb covers the commands and the record
            // upload together.
            long finishUsedBytes = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
            // Bytes are divided by 1024 twice to give megabytes; 5,242,880 bytes gives 5.0.
            usedMb = ((float) (finishUsedBytes - startUsedBytes)) / 1024 / 1024;

            EDebug.l("ProbeCommandsManager:RunCommand():: getMobileRxBytes = " + TrafficStats.getMobileRxBytes() + " | getMobileTxBytes = " + TrafficStats.getMobileTxBytes() + " | finishUsedBytes = " + finishUsedBytes);
            EDebug.l("ProbeCommandsManager:RunCommand():: UsedMb = " + usedMb);

            return response;
        } catch (Exception e) {
            ProbeCommands.stopPhoneStateListener(ctx);
            NetworkUtils.sendActiveTestState(ctx, false);
            EDebug.l(e, "ProbeCommandsManager:RunCommand");
            return "|ERROR=RunCommandCrash: " + e.getMessage();
        }
    }

    /**
     * Returns null when the cell list is null or empty, and otherwise a map of string fields for
     * the first registered cell. On any Throwable it logs and returns the fields gathered up to
     * that point. Values are concatenated with "", so a null MCC or MNC string is stored as the
     * text "null".
     */
    public static HashMap<String, String> getCellInfoMap(Context ctx) {
        List<CellInfo> cellInfoList;
        HashMap<String, String> map = new HashMap<>();
        try {
            cellInfoList = TelephonyProvider.getInstance().getTelephonyManager(ctx).getAllCellInfo();
            if (cellInfoList == null) return null;
            if (cellInfoList.isEmpty()) return null;

            for (CellInfo item : cellInfoList) {
                // Unregistered cells are passed over. Each type branch ends in break, and a final
                // break follows the type checks, so the loop stops at the first registered cell
                // even when its type matches no branch.
                if (item.isRegistered()) {

                    //GSM
                    if (item instanceof CellInfoGsm) {
                        /*
                         *   CID
                         */
                        int cid = ((CellInfoGsm) item).getCellIdentity().getCid();
                        // Identity values are stored as the platform reports them, with no range
                        // check, so unavailable markers appear as their numeric value.
                        map.put("GSMCID", "" + cid);
                        /*
                         *   BSIC
                         */
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // BSIC and ARFCN accessors exist only from API 24, so older devices
                            // omit these keys.
                            int bsic = ((CellInfoGsm) item).getCellIdentity().getBsic();
                            map.put("GSMBsic", "" + bsic);
                            /*
                             *   ARFCN
                             */
                            int arfcn = ((CellInfoGsm) item).getCellIdentity().getArfcn();
                            map.put("GSMArfcn", "" + arfcn);
                        }
                        /*
                         *   LAC
                         */
                        int lac = ((CellInfoGsm) item).getCellIdentity().getLac();
                        map.put("GSMLAC", "" + lac);
                        /*
                         *   MCC and MNC
                         */
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            // MCC and MNC strings come from API 28 accessors; earlier levels leave
                            // both keys out.
                            String mccString = ((CellInfoGsm) item).getCellIdentity().getMccString();
                            map.put("GSMMccStr", "" + mccString);

                            String mncString = ((CellInfoGsm) item).getCellIdentity().getMncString();
                            map.put("GSMMncStr", "" + mncString);
                        }
                        CellSignalStrengthGsm cellSignalStrengthGsm = ((CellInfoGsm) item).getCellSignalStrength();
                        /*
                         *   BitErrorRate
                         */
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // Signal keys are written only when the SignalValueConverter validator
                            // returns non-null for the reported value; otherwise the key is absent
                            // rather than holding an out-of-range number.
                            if (SignalValueConverter.validateBitErrorRate(cellSignalStrengthGsm.getBitErrorRate()) != null) {
                                map.put("GSMBitErrorRate", "" + cellSignalStrengthGsm.getBitErrorRate());
                            }
                        }
                        /*
                         *   DBM
                         */
                        if (SignalValueConverter.validateGsmDbm(cellSignalStrengthGsm.getDbm()) != null) {
                            // GSM dBm is taken as reported when it passes validation; otherwise it
                            // is converted from the ASU level, and if both give null no GSMDbm key
                            // is written.
                            map.put("GSMDbm", "" + cellSignalStrengthGsm.getDbm());
                        } else if (SignalValueConverter.gsmAsuToDbm(cellSignalStrengthGsm.getAsuLevel()) != null) {
                            map.put("GSMDbm", "" + SignalValueConverter.gsmAsuToDbm(cellSignalStrengthGsm.getAsuLevel()));
                        }
                        /*
                         *   LEVEL
                         */
                        if (SignalValueConverter.validateLevel0To4(cellSignalStrengthGsm.getLevel()) != null) {
                            // The level is kept only when validateLevel0To4 accepts it.
                            map.put("GSMLevel", "" + cellSignalStrengthGsm.getLevel());
                        }
                        /*
                         *   TIMING ADVANCE
                         */
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (SignalValueConverter.validateArfcn(cellSignalStrengthGsm.getTimingAdvance()) != null) {
                                map.put("GSMTimingAdvance", "" + cellSignalStrengthGsm.getTimingAdvance());
                            }
                        }
                        break;
                    }

                    //CDMA
                    if (item instanceof CellInfoCdma) {
                        // CDMA identity fields, including base station coordinates, are stored raw
                        // without validation.
                        CellIdentityCdma x = ((CellInfoCdma) item).getCellIdentity();
                        map.put("CDMABasestationID", "" + x.getBasestationId());
                        map.put("CDMABaseLatitude", "" + x.getLatitude());
                        map.put("CDMABaseLongitude", "" + x.getLongitude());
                        map.put("CDMANetworkID", "" + x.getNetworkId());
                        map.put("CDMASystemID", "" + x.getSystemId());

                        CellSignalStrengthCdma cellSignalStrengthCdma = ((CellInfoCdma) item).getCellSignalStrength();
                        /*
                         *   DBM
                         */
                        if (SignalRanges.validateRsrp(cellSignalStrengthCdma.getCdmaDbm()) != null) {
                            map.put("CDMACdmaDbm", "" + cellSignalStrengthCdma.getCdmaDbm());
                        } else if (SignalRanges.validateRsrp(cellSignalStrengthCdma.getEvdoDbm()) != null) {
                            map.put("CDMACdmaDbm", "" + cellSignalStrengthCdma.getEvdoDbm());
                        } else if (SignalRanges.validateRsrp(cellSignalStrengthCdma.getDbm()) != null) {
                            map.put("CDMACdmaDbm", "" + cellSignalStrengthCdma.getDbm());
                        }
                        /*
                         *  ECNO
                         */
                        if (SignalRanges.validateRsrq(cellSignalStrengthCdma.getCdmaEcio()) != null) {
                            map.put("CDMACdmaEcio", "" + cellSignalStrengthCdma.getCdmaEcio());
                        } else if (SignalRanges.validateRsrq(cellSignalStrengthCdma.getEvdoEcio()) != null) {
                            map.put("CDMACdmaEcio", "" + cellSignalStrengthCdma.getEvdoEcio());
                        }
                        /*
                         *  SNR
                         */
                        if (SignalRanges.validateLevel0To8(cellSignalStrengthCdma.getEvdoSnr()) != null) {
                            map.put("CDMAEvdoSnr", "" + cellSignalStrengthCdma.getEvdoSnr());
                        }
                        /*
                         *  LEVEL
                         */
                        if (SignalRanges.validateLevel0To4(cellSignalStrengthCdma.getCdmaLevel()) != null) {
                            map.put("CDMALevel", "" + cellSignalStrengthCdma.getCdmaLevel());
                        } else if (SignalRanges.validateLevel0To4(cellSignalStrengthCdma.getEvdoLevel()) != null) {
                            map.put("CDMALevel", "" + cellSignalStrengthCdma.getEvdoLevel());
                        } else if (SignalRanges.validateLevel0To4(cellSignalStrengthCdma.getLevel()) != null) {
                            map.put("CDMALevel", "" + cellSignalStrengthCdma.getLevel());
                        }
                        break;
                    }

                    //LTE
                    if (item instanceof CellInfoLte) {
                        // Bandwidth, MCC and MNC need API 28, and EARFCN needs API 24; CI, PCI and
                        // TAC are written on every level.
                        CellIdentityLte lte = ((CellInfoLte) item).getCellIdentity();
                        /*
                         *  BANDWIDTH
                         */
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            map.put("LTEBandwidth", "" + lte.getBandwidth());
                        }
                        /*
                         *  MCC AND MNC
                         */
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            map.put("LTEMccString", "" + lte.getMccString());
                            map.put("LTEMncString", "" + lte.getMncString());
                        }
                        map.put("LTECid", "" + lte.getCi());
                        /*
                         *  PCI
                         */
                        map.put("LTEPCI", "" + lte.getPci());
                        /*
                         *  TAC
                         */
                        map.put("LTETAC", "" + lte.getTac());
                        /*
                         *  EARFCN
                         */
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            map.put("LTEEarfcn", "" + lte.getEarfcn()); //SYSTEM ARFCN
                        }
                        CellSignalStrengthLte cellSignalStrengthLte = ((CellInfoLte) item).getCellSignalStrength();
                        /*
                         *  DBM
                         */
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // From API 26 the RSRP key prefers getRsrp, then getDbm, then a value
                            // decoded from the ASU level. Below API 26 the chain starts at getDbm.
                            // Each step is used only if its SignalDecoder check returns non-null.
                            if (SignalDecoder.validateRscp(cellSignalStrengthLte.getRsrp()) != null) {
                                map.put("LTERsrp", "" + cellSignalStrengthLte.getRsrp());
                            } else if (SignalDecoder.validateRscp(cellSignalStrengthLte.getDbm()) != null) {
                                map.put("LTERsrp", "" + cellSignalStrengthLte.getDbm());
                            } else if (SignalDecoder.decodeSignalValue(cellSignalStrengthLte.getAsuLevel()) != null) {
                                map.put("LTERsrp", "" + SignalDecoder.decodeSignalValue(cellSignalStrengthLte.getAsuLevel()));
                            }
                        } else if (SignalDecoder.validateRscp(cellSignalStrengthLte.getDbm()) != null) {
                            map.put("LTERsrp", "" + cellSignalStrengthLte.getDbm());
                        } else if (SignalDecoder.decodeSignalValue(cellSignalStrengthLte.getAsuLevel()) != null) {
                            map.put("LTERsrp", "" + SignalDecoder.decodeSignalValue(cellSignalStrengthLte.getAsuLevel()));
                        }
                        /*
                         *  TIMING ADVANCE
                         */
                        if (SignalDecoder.validateArfcnWide(cellSignalStrengthLte.getTimingAdvance()) != null) {
                            map.put("LTETimingAdvance", "" + cellSignalStrengthLte.getTimingAdvance());
                        }
                        /*
                         *  LEVEL
                         */
                        if (SignalDecoder.validateLevel0To4Alt(cellSignalStrengthLte.getLevel()) != null) {
                            map.put("LTELevel", "" + cellSignalStrengthLte.getLevel());
                        }
                        /*
                         *  CQI
                         */
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // CQI, RSRQ and RSSNR accessors need API 26, so the three keys are
                            // missing on older devices.
                            if (SignalDecoder.validateLevel0To15(cellSignalStrengthLte.getCqi()) != null) {
                                map.put("LTECqi", "" + cellSignalStrengthLte.getCqi());
                            }
                            /*
                             *  ECNO
                             */
                            if (SignalDecoder.validateEcNo(cellSignalStrengthLte.getRsrq()) != null) {
                                map.put("LTERsrq", "" + cellSignalStrengthLte.getRsrq());
                            }
                            /*
                             *  SNR
                             */
                            if (SignalDecoder.validateSnr(cellSignalStrengthLte.getRssnr() / 10) != null) {
                                map.put("LTERssnr", "" + cellSignalStrengthLte.getRssnr() / 10);
                            }
                        }
                        /*
                         *  RSSI
                         */
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // RSSI is read only on API 29 and later, and only when validateRssi
                            // accepts it.
                            if (SignalDecoder.validateRssi(cellSignalStrengthLte.getRssi()) != null) {
                                map.put("LTERssi", "" + cellSignalStrengthLte.getRssi());
                            }
                        }

                        break;
                    }

                    //WCDMA
                    if (item instanceof CellInfoWcdma) {
                        // CID, LAC and PSC are written raw; MCC and MNC need API 28 and UARFCN
                        // needs API 24.
                        CellIdentityWcdma wdmaCell = ((CellInfoWcdma) item).getCellIdentity();
                        /*
                         *  CID
                         */
                        map.put("WCDMACID", "" + wdmaCell.getCid());
                        /*
                         *  LAC
                         */
                        map.put("WCDMALAC", "" + wdmaCell.getLac());
                        /*
                         *  PSC
                         */
                        map.put("WCDMAPSC", "" + wdmaCell.getPsc());
                        /*
                         * MCC AND MNC
                         */
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            map.put("WCDMAMccString", "" + wdmaCell.getMccString());
                            map.put("WCDMAMncString", "" + wdmaCell.getMncString());
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            map.put("WCDMAUARFCN", "" + wdmaCell.getUarfcn());
                        }

                        CellSignalStrengthWcdma wcdmaSignalStrength = ((CellInfoWcdma) item).getCellSignalStrength();
                        /*
                         *  RSCP
                         */
                        if (SignalRangesAlt.validateRsrpAlt(wcdmaSignalStrength.getDbm()) != null) {
                            map.put("WCDMARscp", "" + wcdmaSignalStrength.getDbm());
                        } else if (SignalRangesAlt.decodeRsrq(wcdmaSignalStrength.getAsuLevel()) != null) {
                            map.put("WCDMARscp", "" + SignalRangesAlt.decodeRsrq(wcdmaSignalStrength.getAsuLevel()));
                        }
                        /*
                         *  LEVEL
                         */
                        if (SignalRangesAlt.validateLevel0To4Alt2(wcdmaSignalStrength.getLevel()) != null) {
                            map.put("WCDMALevel", "" + wcdmaSignalStrength.getLevel());
                        }
                        break;
                    }


                    // NR and TD-SCDMA are checked only on API 29 and later. On lower levels a
                    // registered cell of another type reaches the final break with nothing
                    // written.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        //NR
                        if (item instanceof CellInfoNr) {
                            // The explicit casts narrow the general identity and strength types
                            // that CellInfoNr returns to their NR forms, which hold the NCI,
                            // NRARFCN and CSI/SS fields.
                            CellIdentityNr nrIdentity = (CellIdentityNr) ((CellInfoNr) item).getCellIdentity();

                            map.put("NrNci", "" + nrIdentity.getNci());
                            map.put("NrArfcn", "" + nrIdentity.getNrarfcn());
                            map.put("NrPci", "" + nrIdentity.getPci());
                            map.put("NrTac", "" + nrIdentity.getTac());
                            map.put("NrMccString", "" + nrIdentity.getMccString());
                            map.put("NrMncString", "" + nrIdentity.getMncString());

                            CellSignalStrengthNr signalStrengthNr = (CellSignalStrengthNr) ((CellInfoNr) item).getCellSignalStrength();
                            /*
                             * CSI RSRP
                             */
                            if (SignalDecoderAlt.validateRscpAlt(signalStrengthNr.getCsiRsrp()) != null) {
                                map.put("NrCsiRsrp", "" + signalStrengthNr.getCsiRsrp());
                            }
                            /*
                             * CSI RSRQ
                             */
                            if (SignalDecoderAlt.validateEcNoAlt(signalStrengthNr.getCsiRsrq()) != null) {
                                map.put("NrCsiRsrq", "" + signalStrengthNr.getCsiRsrq());
                            }
                            /*
                             * CSI SINR
                             */
                            if (SignalDecoderAlt.validateRssnr(signalStrengthNr.getCsiSinr()) != null) {
                                map.put("NrCsiSinr", "" + signalStrengthNr.getCsiSinr());
                            }
                            /*
                             * SS RSRP
                             */
                            if (SignalDecoderAlt.validateRscpStrict(signalStrengthNr.getSsRsrp()) != null) {
                                map.put("NrSsRsrp", "" + signalStrengthNr.getSsRsrp());
                            } else if (SignalDecoderAlt.validateRscpStrict(signalStrengthNr.getDbm()) != null) {
                                map.put("NrSsRsrp", "" + signalStrengthNr.getDbm());
                            } else if (SignalDecoderAlt.decodeSignalValueAlt(signalStrengthNr.getAsuLevel()) != null) {
                                map.put("NrSsRsrp", "" + SignalDecoderAlt.decodeSignalValueAlt(signalStrengthNr.getAsuLevel()));
                            }
                            /*
                             * SS RSRQ
                             */
                            if (SignalDecoderAlt.validateEcNoStrict(signalStrengthNr.getSsRsrq()) != null) {
                                map.put("NrSsRsrq", "" + signalStrengthNr.getSsRsrq());
                            }
                            /*
                             * SS SINR
                             */
                            if (SignalDecoderAlt.validateSnrRange(signalStrengthNr.getSsSinr()) != null) {
                                map.put("NrSsSinr", "" + signalStrengthNr.getSsSinr());
                            }
                            break;
                        }

                        //TD-SCDMA
                        if (item instanceof CellInfoTdscdma) {
                            CellIdentityTdscdma tdscdmaCell = ((CellInfoTdscdma) item).getCellIdentity();
                            map.put("TdscdmaCid", "" + tdscdmaCell.getCid());
                            map.put("TdscdmaCpid", "" + tdscdmaCell.getCpid());
                            map.put("TdscdmaLac", "" + tdscdmaCell.getLac());
                            // UARFCN is read through CellIdentityUtils rather than directly from
                            // the identity object.
                            map.put("TdscdmaUarfcn", "" + CellIdentityUtils.getUarfcn(tdscdmaCell));
                            map.put("TdscdmaMccString", "" + tdscdmaCell.getMccString());
                            map.put("TdscdmaMncString", "" + tdscdmaCell.getMncString());

                            CellSignalStrengthTdscdma cellSignalStrengthTdscdma = ((CellInfoTdscdma) item).getCellSignalStrength();
                            /*
                             *   RSCP
                             */
                            if (SignalRangesLite.validateRsrpLite(cellSignalStrengthTdscdma.getRscp()) != null) {
                                map.put("TdscdmaRscp", "" + cellSignalStrengthTdscdma.getRscp());
                            } else if (SignalRangesLite.validateRsrpLite(cellSignalStrengthTdscdma.getDbm()) != null)
                                map.put("TdscdmaRscp", "" + cellSignalStrengthTdscdma.getDbm());
                            /*
                             *  LEVEL
                             */
                            if (SignalRangesLite.validateLevel0To4Lite(cellSignalStrengthTdscdma.getLevel()) != null) {
                                map.put("TdscdmaLevel", "" + cellSignalStrengthTdscdma.getLevel());
                            }
                            break;
                        }
                    }
                    //Обрабатываем только первую зарегистрированную соту
                    break;
                }
            }
        } catch (Throwable e) {
            // A Throwable from any accessor, for example a SecurityException from getAllCellInfo,
            // returns the partly filled map, not null.
            EDebug.l(e, "GetCellIdentity() -> " + e.getMessage());
            return map;
        }
        return map;
    }

    /**
     * Builds one JSON record of location, device, subscription, customer and command fields, then
     * calls sendToLogC once. If building throws part way, the fields added so far plus an ERROR
     * message are still sent. result is rewritten locally to drop any PNT segment before it is
     * stored.
     */
    public static void buildLogCData(
            Context context
            , String cmd
            , String result
            , Location lastLocation
            , HashMap<Long, String> signalStrengthMap
            , HashMap<Long, String> serviceStateMap
            , SignalLogger signalLogger
            , List<String> activeConnectionList)
    {
        EDebug.l("ProbeCommandsManager:prepareDataForLogC - START");

        JSONObject map = new JSONObject();
        try {
            //LOCATION
            Location location;
            // A cached location is used as is; otherwise a synchronous request runs with a limit
            // of 8000, blocking this thread. A null location leaves out the Location object and is
            // also what the country and city lookups receive.
            if (lastLocation == null) {
                //ПОЛУЧАЕМ ПОЗИЦИЮ СИНХРОННО
                location = LocationUtils.requestSyncOneTimeLocation2(context, 8000);
            } else {
                //ПОЗИЦИЯ У НАС УЖЕ ЕСТЬ
                location = lastLocation;
            }

            //GET VALUES TO SEND
            String osAsn = NetworkUtils.getOsVersion();
            String isoNetString = LocationUtils.getCountryCode2(context, location);
            String cityName = LocationUtils.getCityName(context, location, true);
            // Produces "manufacturer|model", for example "Acme|X1".
            String deviceInfo = "" + Build.MANUFACTURER + "|" + Build.MODEL;
            String packageName = context.getPackageName();
            //INFO
            //***********************************************************************************************************
            TelephonyManager telephonyManager = TelephonyProvider.getInstance().getActiveTelephonyManager(context);

            // Charging is written as 1 or 0 only when the state is known; a null answer leaves the
            // key out.
            Boolean isCharging = NetworkUtils.isCharging2(context);
            if (isCharging != null) {
                map.put("Charging", isCharging ? 1 : 0);
            }

            //INFO
            //***********************************************************************************************************

            String networkType = NetworkUtils.getNetworkTypeName(context, telephonyManager);

            //ACTIVE CONNECTION LIST
            if (!activeConnectionList.isEmpty()) {
                JSONArray utChList = new JSONArray();
                for (String str : activeConnectionList) {
                    utChList.put(str);
                }
                map.put("ActiveConnectionCh", utChList);
            }

            //IF LOCATION FOUND
            //***********************************************************************************************************
            if (location != null) {
                // Coordinates and altitude are rounded to 5 decimals, accuracy and speed to 2;
                // time is kept as the fix's millisecond value.
                JSONObject itemLocation = new JSONObject();
                itemLocation.put("Latitude", NetworkUtils.roundDouble(location.getLatitude(), 5));
                itemLocation.put("Longitude", NetworkUtils.roundDouble(location.getLongitude(), 5));
                itemLocation.put("Accuracy", NetworkUtils.roundDouble(location.getAccuracy(), 2));
                itemLocation.put("Provider", location.getProvider());
                itemLocation.put("Altitude", NetworkUtils.roundDouble(location.getAltitude(), 5));
                itemLocation.put("Speed", NetworkUtils.roundDouble(location.getSpeed(), 2));
                itemLocation.put("Time", location.getTime());

                map.put("Location", itemLocation);
            }
            //***********************************************************************************************************
            if (isoNetString != null && !isoNetString.isEmpty()) {
                map.put("CountryCodeL", isoNetString);
            }
            if (cityName != null && !cityName.isEmpty()) {
                map.put("CityName", cityName);
            }

            //Доп инфа от устройства
            DeviceInfoAppender.appendDeviceInfo(context, map);

            //Если разрешено - пишем также автоматически определённую позицию
            if (PermissionChecker.getInstance(context).isAutoPositionAllowed()) {
                // The automatically detected position is added only when PermissionChecker allows
                // it, and it uses the same location chosen above.
                PositionDetector.putAutoPosition(context, location, map);
            }

            //Для стран с GDPR UniqueID не передаём
            String uniqueID = GdprChecker.checkGdprCountry(context, isoNetString) ? "NONE" : SettingsStore.getInstance(context).getUniqueId();

            //CUSTOMER TAG
            String customerTag = SettingsStore.getInstance(context).getCustomerTag();
            if (customerTag != null && !customerTag.isEmpty()) {
                map.put("CustomerTag", customerTag);
            }
            //CUSTOMER ID
            String customerID = SettingsStore.getInstance(context).getCustomerId();
            if (customerID != null && !customerID.isEmpty()) {
                map.put("CustomerID", customerID);
            }

            //PNT
            try {
                // The PNT segment is removed from result before it is stored as CommandResult. If
                // the extracted text is not valid JSON, result is already stripped and the
                // exception is logged, so the record simply has no PNT key.
                String[] commandResult = splitPntData(result);
                result = commandResult[0]; //ИЗМЕНЯЕМ РЕЗУЛЬТ
                if (commandResult[1] != null && !commandResult[1].isEmpty()) {
                    map.put("PNT", new JSONObject(commandResult[1]));
                }
            } catch (Exception e) {
                EDebug.l(e);
            }

            //SUBSCRIPTIONS INFO
            //***********************************************************************************************************
            JSONObject subscriptionsJSON = TelephonyProvider.getSubscriptionsJson(context);
            // Only the entry for the default data subscription gets the service-state map, signal
            // map and signal summary. The maps are copied into new HashMaps before conversion, and
            // each block has its own try so that one failure does not stop the other or the rest
            // of the record.
            if (subscriptionsJSON != null && subscriptionsJSON.length() > 0) {
                //ТЕКУЩАЯ СИМ СЛОТ
                Integer defaultDataId = TelephonyProvider.getInstance().getDefaultDataSubId();
                if (defaultDataId != null) {
                    if (subscriptionsJSON.has("subId_" + defaultDataId)) {
                        JSONObject item = (JSONObject) subscriptionsJSON.get("subId_" + defaultDataId);

                        try {
                            if (!serviceStateMap.isEmpty()) {
                                item.put("ServiceStateMap", NetworkUtils.mapToJson(new HashMap<>(serviceStateMap)));
                            }
                        } catch (Exception e) {
                            EDebug.l(e);
                        }

                        try {
                            if (!signalStrengthMap.isEmpty()) {
                                item.put("SignalStrengthsMap", NetworkUtils.mapToJson(new HashMap<>(signalStrengthMap)));
                            }
                            item.put("SignalStrengthsSummary", signalLogger.getSummary());
                        } catch (Exception e) {
                            EDebug.l(e);
                        }
                    }
                }
                // The subscriptions object is attached even when no entry matched the default data
                // id; such a record just lacks the extra maps.
                map.put("Subscriptions", subscriptionsJSON);
            }

            //ДЕФОЛТ DATA СИМ
            //***********************************************************************************************************
            Integer defSubId = TelephonyProvider.getInstance().getDefaultSubId();
            if (defSubId != null) {
                map.put("DefaultSubId", defSubId);
            }
            Integer defDataId = TelephonyProvider.getInstance().getDefaultDataSubId();
            if (defDataId != null) {
                map.put("DefaultDataSubId", defDataId);
            }

            //КОЛ-ВО СИМ СЛОТОВ
            //***********************************************************************************************************
            Integer phoneCount = TelephonyProvider.getInstance().getPhoneCount(context);
            if (phoneCount != null) {
                map.put("PhoneCount", phoneCount);
            }

            //BUILD JSON TO SEND
            //***********************************************************************************************************
            //CLIENT NAME
            NetworkUtils.addClientName(context, map);
            //***********************************************************************************************************
            //CLIENT MSISDN
            String clientMsisdn = SettingsStore.getInstance(context).getMsisdn();
            // MSISDN and UserID are put without a null check; with org.json, putting a null value
            // removes the key, so missing settings leave these keys out.
            map.put("MSISDN", clientMsisdn);

            //***********************************************************************************************************
            //CLIENT SERVER ID
            String serverId = SettingsStore.getInstance(context).getUserId();
            map.put("UserID", serverId);

            //***********************************************************************************************************
            //TRIGGER TYPE
            map.put("TriggerType", ConfigWorker.workerVersion);

            //***********************************************************************************************************
            //BATTERY CAPACITY
            int batteryCapacity = NetworkUtils.getBatteryCapacity(context);
            map.put("BatteryLev", batteryCapacity);

            //***********************************************************************************************************
            //Available RAM
            long availRAM = NetworkUtils.getAvailableMemory(context);
            map.put("AvailableRAM", availRAM);

            //***********************************************************************************************************
            //TIMESTAMP
            long currentTime = System.currentTimeMillis();
            map.put("Timestamp", currentTime);

            //***********************************************************************************************************
            //Device Brand
            map.put("Brand", Build.BRAND);

            //***********************************************************************************************************
            //TestID
            String uuid = UUID.randomUUID().toString();
            map.put("TestID", uuid);

            //***********************************************************************************************************
            //DEVICE INFO
            map.put("Device", Build.DEVICE); // The name of the industrial design

            //***********************************************************************************************************
            //DEVICE INFO
            map.put("Hardware", Build.HARDWARE); // The name of the hardware (from the kernel command line or /proc)

            //***********************************************************************************************************
            //DEVICE INFO
            map.put("BuildId", Build.ID); // Either a changelist number, or a label like "M4-rc20".

            //***********************************************************************************************************
            //NETWORK TYPE
            map.put("ActiveConnection", networkType);

            //***********************************************************************************************************
            //DEVICE INFO
            map.put("DeviceInfo", deviceInfo);

            //***********************************************************************************************************
            //PACKAGE
            map.put("PackageName", packageName);

            //***********************************************************************************************************
            //COMMAND RESULT
            map.put("CommandResult", result);

            //COMMAND NAME
            map.put("CommandName", cmd);

            //UNIQUE ID
            map.put("UniqueID", uniqueID);

            //SDK VERSION
            map.put("Version", "4.2.256|" + getAppVersionName(context));

            //ANDROID VERSION
            map.put("OSVersion", Build.VERSION.SDK_INT + "|" + Build.VERSION.RELEASE);

            //OS
            if (osAsn != null && !osAsn.isEmpty()) {
                map.put("OS", osAsn);
            }
            //ДОБАВИТЬ ДОП ИНФА ЕСЛИ ИМЕЕТСЯ ****************************************************************************
            String userDataStr = SettingsStore.getInstance(context).getUserData();
            if (!userDataStr.isEmpty()) {
                String[] userData = userDataStr.split(Pattern.quote("\r\n"));
                for (int x = 0; x < userData.length; x++) {
                    String[] expKeyValue = userData[x].split(Pattern.quote("="), 2);
                    if (expKeyValue.length == 2) {
                        if (expKeyValue[0].equals("AsnID") || //ASN
                                expKeyValue[0].equals("City") || //CITY
                                expKeyValue[0].equals("CountryCode") || //ISO
                                expKeyValue[0].equals("NetworkName") //TELEPHONY NAME
                        ) {
                            map.put(expKeyValue[0], expKeyValue[1]);
                        }
                    }
                }
            }
        } catch (Exception e) {
            try {
                map.put("ERROR", e.getMessage());
            } catch (JSONException f) {
                f.printStackTrace();
            }
            EDebug.l(e);
        }

        // SEND TO LOG C
        sendToLogC(context, map);
    }

    /**
     * Posts the record to the LogC URL plus "/logc". It returns without sending when the LogC
     * permission is refused for the built-in host, when NetworkUtils does not allow the current
     * network, or when background testing is disabled. A reply other than 200, a failed request
     * included, stores the record for later.
     */
    public static void sendToLogC(Context context, JSONObject parameters) {
        String URL = PermissionChecker.getInstance(context).getLogCUrl();

        // A non-null config parameter replaces the URL given by PermissionChecker.
        String configString = ConfigUtils.getConfigParam(context);
        if (configString != null) {
            URL = configString;//Если из конфига передали УРЛ -> то юзаем его !!!
        }

        // The LogC permission is checked only when the URL points to the built-in logger host; a
        // configured URL for another host skips that check.
        if (URL.contains("probeapilogger.speedcheckerapi.com")) {
            if (!PermissionChecker.getInstance(context).isLogCAllowed()) {
                EDebug.l("ProbeCommandsManager::sendToLogC - permission denied");
                return;
            }
        }

        if (!NetworkUtils.isNetworkAllowed(context)) {
            EDebug.l("ProbeCommandsManager::sendToLogC - only wifi connection allowed");
            return;
        }

        boolean canTestAfterUninstall = SettingsStore.getInstance(context).isBackgroundTestingEnabled();
        if (!canTestAfterUninstall) {
            EDebug.l("ProbeCommandsManager::Background testing disabled");
            return;
        }

        // Starting at 0 means an exception during the post counts as a non-200 reply and leads to
        // the backup branch.
        int response = 0;
        try {
            RequestBody body = RequestBody.create(MediaType.get("application/json; charset=utf-8"), parameters.toString());
            response = ApiClient.getInstance().service.post(URL + "/logc", body).execute().code();
        } catch (Exception e) {
            EDebug.l("Error send logc : " + e);
        }

        EDebug.l("ProbeCommandsManager:sendToLogC: URL -> " + URL);

        EDebug.l("ProbeCommandsManager:sendToLogC:Response:" + response);
        if (response != 200) {
            try {
                EDebug.l("ProbeCommandsManager::sendToLogC:BACKUP! -> " + parameters.toString());

                //BACKUP
                parameters.put("Backup", System.currentTimeMillis()); // БЭКАПИМ ВРЕМЯ !!!
                BackupData backupRecord = new BackupData();
                backupRecord.timestamp = System.currentTimeMillis(); //utc
                backupRecord.type = "logC";
                backupRecord.data = parameters.toString();
                // Each stored row holds the type "logC", the time it was stored and the full JSON
                // text; the debug counter is raised only after the insert succeeds.
                AppDatabase.getInstance(context).backupDataDao().insert(backupRecord);
                DebugManager.getInstance().takeSnapshot(context, DebugManager.DebugEvent.LOG_C_BACKUP_RESULT);
                DebugManager.getInstance().incrementDebugCounter(context, ClearLogCommand.ClearLogKind.DB_LOG_C);
            } catch (Exception e) {
                EDebug.l(e);
            }
        }
    }

    /**
     * Posts a ready-made JSON string to the LogC URL plus "/logc" and returns true only for a 200
     * reply. It returns false on refused permission or any exception. Unlike sendToLogC it does
     * not check the network rule or the background-testing flag.
     */
    public static boolean sendBackupToLogC(Context context, String request) {
        EDebug.l("ProbeCommandsManager:SendBackupToLogc - START");
        String urlParameters = request;
        boolean ret = false;
        HttpURLConnection con = null;

        try {
            String URL = PermissionChecker.getInstance(context).getLogCUrl();

            String configString = ConfigUtils.getConfigParam(context);
            if (configString != null) {
                URL = configString;//Если из конфига передали УРЛ -> то юзаем его !!!
            }

            if (URL.contains("probeapilogger.speedcheckerapi.com")) {
                if (!PermissionChecker.getInstance(context).isLogCAllowed()) {
                    EDebug.l("ProbeCommandsManager::sendBackupToLogC - permission denied");
                    return false;
                }
            }

            URL += "/logc";

            EDebug.l("ProbeCommandsManager:SendBackupToLogc: URL -> " + URL);

            URL obj = new URL(URL);
            con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            // Chunk length 0 selects the default chunk size, so the body is streamed without a
            // Content-Length header.
            con.setChunkedStreamingMode(0);

            con.setDoOutput(true);
            con.setDoInput(true);

            // Connect and read timeouts are each 60000 ms, so one stalled resend can block the
            // caller for up to about two minutes.
            con.setConnectTimeout(60000);
            con.setReadTimeout(60000);
            DataOutputStream os = new DataOutputStream(con.getOutputStream());
            urlParameters = urlParameters.replace("\\\\u", "\\u");
            os.write(urlParameters.getBytes(StandardCharsets.UTF_8));
            os.flush();
            os.close();
            int responseCode = con.getResponseCode();
            EDebug.l("ProbeCommandsManager:SendBackupToLogc:Response:" + responseCode);

            if (responseCode == 200) {
                DebugManager.getInstance().takeSnapshot(context, DebugManager.DebugEvent.LOG_C_SENT_RESULT_FROM_DB);
                DebugManager.getInstance().incrementDebugCounter(context, ClearLogCommand.ClearLogKind.SENT_LOG_C);

                ret = true;
            }
        } catch (Exception e) {
            EDebug.l(e);
        } finally {
            // The connection is disconnected on every path once opened; before openConnection it
            // is still null and nothing is released.
            if (con != null) {
                con.disconnect();
            }
        }
        return ret;
    }

    /**
     * Target of the service-state callback registered in runCommandWithListener; it only
     * overwrites the shared static field.
     */
    private static void setServiceState(ServiceState serviceState) {
        ProbeCommandsManager.serviceState = serviceState;
    }

    /**
     * Returns a pair of the text without its PNT segment and the segment's inner text, or the
     * input and null when no marker is found. The segment runs from "|PNT=[PNT_START]" through
     * "[PNT_END]", whose length of 9 gives the offset. For example
     * "A|PNT=[PNT_START]{}[PNT_END]|B" gives "A|B" and "{}". An exception is logged and leaves
     * both entries as they were set at the start.
     */
    private static String[] splitPntData(String fullText) {
        String[] dataResult = {fullText, null};

        try {
            if (fullText.contains("|PNT=[PNT_START]") || fullText.contains("[PNT_END]")) {
                String fullPnt = fullText.substring(fullText.indexOf("|PNT=[PNT_START]"), fullText.indexOf("[PNT_END]") + 9);
                dataResult[0] = fullText.replace(fullPnt, "");
                dataResult[1] = fullPnt.replace("|PNT=[PNT_START]", "").replace("[PNT_END]", "");
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        return dataResult;
    }

    /**
     * Returns the first SignalStrength reported by a temporary listener as text without its
     * "SignalStrength: " prefix, or null on timeout, empty text or any Throwable. The one-element
     * arrays let the anonymous classes and the waiting loop share values, since captured locals
     * must be effectively final.
     */
    public static String getSignalStrengthString(final Context ctx) {
        try {
            final SignalStrength[] result = {null};
            final Looper[] workerLooper = {null};
            final PhoneStateListener[] listener = {null};
            Thread tempThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The worker thread needs its own Looper so that the listener's callbacks
                        // have somewhere to run; Looper.loop below keeps the thread alive until
                        // quit is called.
                        Looper.prepare();
                        workerLooper[0] = Looper.myLooper();
                        TelephonyManager telephonyManager =
                                TelephonyProvider.getInstance().getTelephonyManager(ctx);
                        listener[0] = new PhoneStateListener() {
                            @Override
                            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                                try {
                                    EDebug.l("GetSignalStrengthString()::onSignalStrengthsChanged -> " + signalStrength.toString()); // ВСЕГДА ПЕРВЫМ ЛОГОМ !!!
                                    result[0] = signalStrength;
                                    boolean isMainThread = Looper.getMainLooper().getThread() == Thread.currentThread();
                                    // After the first reading the listener unregisters itself and
                                    // quits the worker's Looper, so the thread ends; the main
                                    // thread's Looper is never quit.
                                    telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
                                    if (Looper.myLooper() != null && !isMainThread) {
                                        Looper.myLooper().quit();
                                    }
                                } catch (Exception e) {
                                    EDebug.l("@ GetSignalStrengthString::onSignalStrengthsChanged() -> " + e.getMessage());
                                }
                            }
                        };
                        telephonyManager.listen(listener[0], PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                        // This blocks the worker thread until the callback or the timeout below
                        // quits the Looper.
                        Looper.loop();
                    } catch (Exception e) {
                        EDebug.l("@ GetSignalStrengthString::tempThread() -> " + e.getMessage());
                    }
                }
            });
            tempThread.start();

            //ЖДЕМ ФИНАЛ ДО 10 СЕК
            for (int i = 0; i < 10; i++) {
                EDebug.l("GetSignalStrengthString:waiting -> " + i);
                //WAIT FOR SIGNAL LEVEL
                NetworkUtils.sleep(1000);
                if (result[0] != null) break;
            }

            // On timeout the listener is unregistered and the worker Looper quit so the thread can
            // end; if the worker has not set them yet, there is nothing to release.
            if (result[0] == null) {
                if (listener[0] != null) {
                    TelephonyProvider.getInstance().getTelephonyManager(ctx).listen(listener[0], PhoneStateListener.LISTEN_NONE);
                }
                if (workerLooper[0] != null) {
                    workerLooper[0].quit();
                }
                return null;
            }

            String res = result[0].toString();
            if (res.isEmpty()) return null;
            res = res.replace("SignalStrength: ", "");
            return res;
        } catch (Throwable e) {
            EDebug.l(e, "GetSignalStrengthString() -> " + e.getMessage());
            return null;
        }
    }

    //====================================================================================================================
    //HELPER
    //====================================================================================================================

    private static boolean isSpeedTestCommand(String cmd) {
        // Checks the whole batch text, so any name containing "SPEEDTEST", for example
        // "ROUTERSPEEDTEST|", returns true.
        return cmd.contains("SPEEDTEST")
                || cmd.contains("NETFLIXSPEEDTEST")
                || cmd.contains("NETFLIXDLSPEEDTEST")
                || cmd.contains("CUSTOMSPEEDTEST")
                || cmd.contains("SPEEDTESTCLIENT");
    }

    /**
     * Returns the connected Wi-Fi RSSI as a decimal string such as "-61", or null when Wi-Fi is
     * not connected or no WifiInfo is available.
     */
    public static String getWifiRssi(Context context) {
        if (!NetworkUtils.isWifiConnected(context)) {
            return null;
        }

        WifiInfo wifiInfo = NetworkUtils.getWifiInfo(context);
        if (wifiInfo != null) {
            return wifiInfo.getRssi() + "";
        } else {
            return null;
        }
    }

    /**
     * Reads versionName through the application context. Any Throwable gives "-", while a package
     * whose versionName is null gives null.
     */
    public static String getAppVersionName(Context context) {
        try {
            context = context.getApplicationContext();
            PackageManager manager = context.getPackageManager();
            return manager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Throwable t) {
            EDebug.l(t);
        }

        return "-";
    }

    /**
     * Returns the package name held by PackageInfo, or "-" if the lookup throws.
     */
    public static String getAppPackageName(Context context) {
        try {
            context = context.getApplicationContext();
            PackageManager manager = context.getPackageManager();
            return manager.getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (Throwable t) {
            EDebug.l(t);
        }

        return "-";
    }

    /**
     * Starts a UPnP gateway search thread and blocks on join until it ends, then formats the found
     * router as pipe-prefixed fields ready to be appended to a command result. It returns "" when
     * no router is found or on any exception.
     */
    private static String getRouterInfo(Context context) {
        String res = "";
        try {
            final UpnpGatewayFinder gatewayFinder = new UpnpGatewayFinder(context);
            gatewayFinder.start();
            gatewayFinder.join();
            RouterInfo routerInfo = gatewayFinder.findDeviceForNetwork(context);
            if (routerInfo != null) {
                res += "|RouterFriendlyName=" + routerInfo.getFriendlyName();
                res += "|RouterModelName=" + routerInfo.getModelName();
                res += "|RouterModelNumber=" + routerInfo.getModelNumber();
                res += "|RouterManufacturer=" + routerInfo.getManufacturer();
            }
        } catch (Exception e) {
            EDebug.l(e);
            return "";
        }
        // Non-ASCII router names are turned into escapes. The later backup resend writes the body
        // as UTF-8.
        return NetworkUtils.escapeUnicode(res);
    }
}
