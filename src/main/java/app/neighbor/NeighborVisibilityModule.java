/*
 * Collects serving and neighbouring cell measurements for each SIM subscription and reports them
 * as JSON. update() copies the location and posts a collection pass to a HandlerThread. There,
 * each SubscriptionState's CellInfo list is turned into CellRecord values per radio technology,
 * filtered, and merged into that subscription's CellGroup list of CellEntry objects. The readers
 * getData() and appendTo() take a locked shallow copy of the subscription map and split each
 * group's cells into "Servers" and "Neighbours" under a "subId_<id>" key. isEnabled() needs a
 * non-empty group and a known location. finish() clears all groups and timestamps, and release()
 * stops the worker thread, which update() recreates when needed.
 */
package app.neighbor;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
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

import com.bradania.android.sdk.Public.EDebug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import app.cell.CellEntry;
import app.cell.CellIdentityUtils;
import app.subscription.SubscriptionState;
import app.module.MeasurementSource;
import com.google.gson.Gson;
import app.util.LocationUtils;
import app.util.NetworkUtils;
import app.util.SignalDecoder;
import app.util.SignalDecoderAlt;
import app.util.SignalRanges;
import app.util.SignalRangesLite;
import app.util.SignalValueConverter;
import app.util.SignalRangesAlt;

/**
 * The cell lists live in cellGroups, which the worker thread writes and the callers of getData,
 * appendTo and isEnabled read; after construction every access to the map is inside synchronized
 * (cellGroups).
 */
public class NeighborVisibilityModule implements MeasurementSource {

    /**
     * Holds the application context taken from the given one; it is used for the isDriveTestsApp
     * check and for sending the state broadcast.
     */
    private Context context;
    private Gson dataStore;

    /**
     * Worker thread on which collectCells runs; update() creates it lazily and replaces it once it
     * has terminated, and release() quits it.
     */
    private HandlerThread handlerThread;

    /**
     * Copy of the most recent non-null location passed to update(). It is null until one arrives,
     * and while it is null isEnabled() returns false; finish() does not clear it.
     */
    private Location lastLocation = null;

    /**
     * Start and end of the current measurement window in epoch milliseconds, with -1 meaning
     * unset. The worker sets the start on the first pass after a reset, and appendTo sets the
     * finish and then resets both; they are volatile because the worker and the reporting thread
     * both write them.
     */
    private volatile long startTimestamp = -1;
    private volatile long finishTimestamp = -1;

    /**
     * Groups keyed by subscription id. A group is created on the first pass for that id and
     * disappears only when finish() clears the whole map.
     */
    private HashMap<Integer, CellGroup> cellGroups;

    /**
     * Calling finish() puts a new object in the same state it returns to after each finish(): both
     * timestamps at -1 and no groups.
     */
    public NeighborVisibilityModule(Context context) {
        this.context = context.getApplicationContext();
        cellGroups = new HashMap<>();

        dataStore = new Gson();

        finish();
    }

    /**
     * Rebuilds cellGroup.json and merges one subscription's cells into cellGroup.cells. Each
     * CellInfo becomes a CellRecord whose fields keep their sentinels (Integer.MAX_VALUE, -1L,
     * empty string or null) unless the platform gives a value that the matching validator accepts.
     * Any Throwable stops the rest of this list and skips the broadcast, but cells merged so far
     * stay, and update() goes on with the next subscription.
     */
    private void collectCells(final CellGroup cellGroup, final SubscriptionState state) {
        try {
            // The JSON is reset on every call, so the broadcast payload holds only this pass; on
            // an empty list it stays empty and no broadcast is sent.
            cellGroup.json = new JSONObject();

            List<CellInfo> list = state.cellInfoList;
            // Returning here leaves cellGroup.cells untouched, so cells from earlier passes are
            // still reported.
            if (list == null || list.isEmpty()) {
                EDebug.l("@ NeighborVisibilityModule:: cellInfoList.isEmpty()");
                return;
            }
            Iterator<CellInfo> iter = list.iterator();

            // Key of each CellInfo in the drive-tests payload. It counts every cell in list order,
            // including ones rejected below, and advances only when isDriveTestsApp is true.
            int index = 0;

            while (iter.hasNext()) {
                CellInfo info = iter.next();

                // A fresh record per cell, so no value carries over from one CellInfo to the next.
                CellRecord record = new CellRecord();

                // Connection status exists only from Android P. On older releases both serving
                // flags stay false and only the registered flag is filled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    record.primaryServing = info.getCellConnectionStatus() == CellInfo.CONNECTION_PRIMARY_SERVING;
                    record.secondaryServing = info.getCellConnectionStatus() == CellInfo.CONNECTION_SECONDARY_SERVING;
                }
                record.registered = info.isRegistered();

                // At most one branch runs per cell. A CellInfo of another class, an NR or TD-SCDMA
                // cell below Android Q, or an NR cell whose identity is not CellIdentityNr leaves
                // type empty, which keeps it out of cellGroup.cells further down.
                if (info instanceof CellInfoGsm) {
                    CellIdentityGsm identityGsm = ((CellInfoGsm) info).getCellIdentity();

                    // ARFCN and BSIC are read only from Android N; below it arfcn stays
                    // Integer.MAX_VALUE and bsic stays null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        record.arfcn = identityGsm.getArfcn();
                        record.bsic = identityGsm.getBsic();
                    }

                    CellSignalStrengthGsm strengthGsm = ((CellInfoGsm) info)
                            .getCellSignalStrength();

                    int areaCode = identityGsm.getLac();
                    int mcc = identityGsm.getMcc();
                    int mnc = identityGsm.getMnc();
                    record.lac = areaCode;
                    record.mcc = mcc;
                    record.mnc = mnc;
                    record.type = "Gsm";
                    record.cellId = identityGsm.getCid();
                    // The reported dBm is preferred. Only when validateGsmDbm rejects it is the
                    // ASU level converted, and if both fail gsmDbm keeps its Integer.MAX_VALUE
                    // sentinel, which fillCellEntry then skips.
                    if (SignalValueConverter.validateGsmDbm(strengthGsm.getDbm()) != null) {
                        record.gsmDbm = strengthGsm.getDbm();
                    } else if (SignalValueConverter.gsmAsuToDbm(strengthGsm.getAsuLevel()) != null) {
                        record.gsmDbm = SignalValueConverter.gsmAsuToDbm(strengthGsm.getAsuLevel());
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (SignalValueConverter.validateBitErrorRate(strengthGsm.getBitErrorRate()) != null) {
                            record.gsmBitErrorRate = strengthGsm.getBitErrorRate();
                        }
                    }
                    // Each optional metric is stored only when its validator returns non-null;
                    // otherwise the field stays null and the entry gets no value for it.
                    if (SignalValueConverter.validateLevel0To4(strengthGsm.getLevel()) != null) {
                        record.gsmLevel = strengthGsm.getLevel();
                    }
                    // Timing advance is read only from Android O and is checked with validateArfcn
                    // before it is stored.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (SignalValueConverter
                                .validateArfcn(strengthGsm.getTimingAdvance()) != null) {
                            record.gsmTimingAdvance = strengthGsm.getTimingAdvance();
                        }
                    }
                } else if (info instanceof CellInfoLte) {
                    // LTE fills tac instead of lac, so lac keeps its sentinel for these cells; the
                    // EARFCN goes into the shared arfcn field.
                    CellIdentityLte identityLte = ((CellInfoLte) info).getCellIdentity();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        record.arfcn = identityLte.getEarfcn();
                    }

                    CellSignalStrengthLte strengthLte = ((CellInfoLte) info)
                            .getCellSignalStrength();

                    int areaCode = identityLte.getTac();
                    int mcc = identityLte.getMcc();
                    int mnc = identityLte.getMnc();
                    record.tac = areaCode;
                    record.mcc = mcc;
                    record.mnc = mnc;
                    record.type = "Lte";
                    record.cellId = identityLte.getCi();
                    record.ltePci = identityLte.getPci();
                    // Falls back to the ASU level when RSRP is unavailable or invalid
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            && SignalDecoder.validateRscp(strengthLte.getRsrp()) != null) {
                        record.lteRsrp = strengthLte.getRsrp();
                    } else if (SignalDecoder
                            .decodeSignalValue(strengthLte.getAsuLevel()) != null) {
                        record.lteRsrp = SignalDecoder.decodeSignalValue(strengthLte.getAsuLevel());
                    }
                    // RSRQ, RSSNR and CQI are read only from Android O; on older releases these
                    // fields stay null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (SignalDecoder
                                .validateEcNo(strengthLte.getRsrq()) != null) {
                            record.lteRsrq = strengthLte.getRsrq();
                        }

                        // getRssnr() is divided by ten with integer division both for the check
                        // and for the stored value, so 125 becomes 12 and -7 becomes 0.
                        if (SignalDecoder
                                .validateSnr(strengthLte.getRssnr()
                                        / 10) != null) {
                            record.lteRssnr = strengthLte.getRssnr() / 10;
                        }

                        if (SignalDecoder
                                .validateLevel0To15(strengthLte.getCqi()) != null) {
                            record.lteCqi = strengthLte.getCqi();
                        }
                    }
                    // RSSI is read only from Android Q.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (SignalDecoder
                                .validateRssi(strengthLte.getRssi()) != null) {
                            record.lteRssi = strengthLte.getRssi();
                        }
                    }
                    if (SignalDecoder
                            .validateLevel0To4Alt(strengthLte.getLevel()) != null) {
                        record.lteLevel = strengthLte.getLevel();
                    }

                    // Unlike the GSM branch, the LTE timing advance is read with no version check.
                    if (SignalDecoder
                            .validateArfcnWide(strengthLte.getTimingAdvance()) != null) {
                        record.lteTimingAdvance = strengthLte.getTimingAdvance();
                    }
                } else if (info instanceof CellInfoWcdma) {
                    // WCDMA fills lac and psc, and the UARFCN is read only from Android N.
                    CellIdentityWcdma identityWcdma = ((CellInfoWcdma) info).getCellIdentity();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        record.arfcn = identityWcdma.getUarfcn();
                    }

                    CellSignalStrengthWcdma strengthWcdma = ((CellInfoWcdma) info)
                            .getCellSignalStrength();

                    int areaCode = identityWcdma.getLac();
                    int mcc = identityWcdma.getMcc();
                    int mnc = identityWcdma.getMnc();
                    record.lac = areaCode;
                    record.mcc = mcc;
                    record.mnc = mnc;
                    record.type = "Wcdma";
                    record.cellId = identityWcdma.getCid();
                    record.psc = identityWcdma.getPsc();
                    // Same fallback as GSM: the reported dBm first, then
                    // SignalRangesAlt.decodeRsrq of the ASU level, with the decoder called a
                    // second time to store its result.
                    if (SignalRangesAlt.validateRsrpAlt(strengthWcdma.getDbm()) != null) {
                        record.wcdmaDbm = strengthWcdma.getDbm();
                    } else if (SignalRangesAlt.decodeRsrq(strengthWcdma.getAsuLevel()) != null) {
                        record.wcdmaDbm = SignalRangesAlt.decodeRsrq(strengthWcdma.getAsuLevel());
                    }
                } else if (info instanceof CellInfoCdma) {
                    // CDMA cells get no MCC, MNC, area code or ARFCN here. The base station id
                    // becomes cellId, and networkId and systemId act as further identifiers in the
                    // validity test below.
                    CellIdentityCdma identityCdma = ((CellInfoCdma) info).getCellIdentity();
                    record.type = "Cdma";

                    CellSignalStrengthCdma strengthCdma = ((CellInfoCdma) info)
                            .getCellSignalStrength();

                    record.cellId = identityCdma.getBasestationId();
                    record.networkId = identityCdma.getNetworkId();
                    record.systemId = identityCdma.getSystemId();

                    // Tries the CDMA dBm, then the EVDO dBm, then the generic dBm, and keeps the
                    // first one that SignalRanges.validateRsrp accepts.
                    if (SignalRanges.validateRsrp(
                            strengthCdma.getCdmaDbm()) !=
                            null) {
                        record.cdmaDbm = strengthCdma.getCdmaDbm();
                    } else if (SignalRanges.validateRsrp(strengthCdma.getEvdoDbm()) != null) {
                        record.cdmaDbm = strengthCdma.getEvdoDbm();
                    } else if (SignalRanges.validateRsrp(strengthCdma.getDbm()) != null) {
                        record.cdmaDbm = strengthCdma.getDbm();
                    }

                    // Ec/Io falls back from the CDMA value to the EVDO value; there is no third
                    // source, so if both fail cdmaEcio stays null.
                    if (SignalRanges.validateRsrq(
                            strengthCdma.getCdmaEcio()) !=
                            null) {
                        record.cdmaEcio = strengthCdma.getCdmaEcio();
                    } else if (SignalRanges.validateRsrq(strengthCdma.getEvdoEcio()) != null) {
                        record.cdmaEcio = strengthCdma.getEvdoEcio();
                    }

                    if (SignalRanges
                            .validateLevel0To8(strengthCdma.getEvdoSnr()) != null) {
                        record.evdoSnr = strengthCdma.getEvdoSnr();
                    }

                    if (SignalRanges.validateLevel0To4(strengthCdma.getLevel()) != null) {
                        record.cdmaLevel = strengthCdma.getLevel();
                    }

                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        && info instanceof CellInfoNr) {
                    // For NR, getCellIdentity() is declared as CellIdentity, so the cast is
                    // guarded. Any other identity leaves the record empty apart from the
                    // connection flags.
                    CellIdentity identity = ((CellInfoNr) info).getCellIdentity();
                    if (identity instanceof CellIdentityNr) {

                        // NR gives MCC and MNC as strings, so the int mcc and mnc stay at
                        // Integer.MAX_VALUE and only mccString and mncString are set; TD-SCDMA
                        // below does the same.
                        record.arfcn = ((CellIdentityNr) identity).getNrarfcn();
                        record.tac = ((CellIdentityNr) identity).getTac();
                        record.mccString = ((CellIdentityNr) identity).getMccString();
                        record.mncString = ((CellIdentityNr) identity).getMncString();
                        record.type = "Nr";

                        CellSignalStrengthNr strengthNr = (CellSignalStrengthNr) ((CellInfoNr) info)
                                .getCellSignalStrength();

                        // The NCI is a long, which is why cellId is a long and why the validity
                        // test also compares it with Long.MAX_VALUE.
                        record.cellId = ((CellIdentityNr) identity).getNci();
                        record.nrPci = ((CellIdentityNr) identity).getPci();

                        if (SignalDecoderAlt
                                .validateSnrRange(strengthNr.getSsSinr()) != null) {
                            record.nrSsSinr = strengthNr.getSsSinr();
                        }
                        if (SignalDecoderAlt
                                .validateEcNoStrict(strengthNr.getSsRsrq()) != null) {
                            record.nrSsRsrq = strengthNr.getSsRsrq();
                        }
                        // SS-RSRP falls back to getDbm() when validateRscpStrict rejects it; the
                        // CSI values have no fallback.
                        if (SignalDecoderAlt
                                .validateRscpStrict(strengthNr.getSsRsrp()) !=
                                null) {
                            record.nrSsRsrp = strengthNr.getSsRsrp();
                        } else if (SignalDecoderAlt.validateRscpStrict(strengthNr.getDbm()) != null) {
                            record.nrSsRsrp = strengthNr.getDbm();
                        }

                        if (SignalDecoderAlt
                                .validateRssnr(strengthNr.getCsiSinr()) != null) {
                            record.nrCsiSinr = strengthNr.getCsiSinr();
                        }

                        if (SignalDecoderAlt
                                .validateEcNoAlt(strengthNr.getCsiRsrq()) != null) {
                            record.nrCsiRsrq = strengthNr.getCsiRsrq();
                        }

                        if (SignalDecoderAlt
                                .validateRscpAlt(strengthNr.getCsiRsrp()) != null) {
                            record.nrCsiRsrp = strengthNr.getCsiRsrp();
                        }

                        if (SignalDecoderAlt.validateLevel0To4Wide(strengthNr.getLevel()) != null) {
                            record.nrLevel = strengthNr.getLevel();
                        }
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        && info instanceof CellInfoTdscdma) {
                    CellIdentityTdscdma identityTdscdma = ((CellInfoTdscdma) info).getCellIdentity();

                    // The TD-SCDMA UARFCN is read through CellIdentityUtils.getUarfcn, not
                    // directly from the identity.
                    record.arfcn = CellIdentityUtils
                            .getUarfcn(identityTdscdma);

                    record.lac = identityTdscdma.getLac();
                    record.mccString = identityTdscdma.getMccString();
                    record.mncString = identityTdscdma.getMncString();
                    record.type = "Tdscdma";

                    CellSignalStrengthTdscdma strengthTdscdma = ((CellInfoTdscdma) info)
                            .getCellSignalStrength();

                    record.cellId = identityTdscdma.getCid();
                    // The CPID counts as an identifier in the first validity test, together with
                    // cellId.
                    record.cpid = identityTdscdma.getCpid();

                    // RSCP is tried first, then getDbm(), and both are checked with
                    // validateRsrpLite.
                    if (SignalRangesLite
                            .validateRsrpLite(strengthTdscdma.getRscp()) != null) {
                        record.tdscdmaRscp = strengthTdscdma.getRscp();
                    } else if (SignalRangesLite.validateRsrpLite(strengthTdscdma.getDbm()) != null) {
                        record.tdscdmaRscp = strengthTdscdma.getDbm();
                    }

                    if (SignalRangesLite
                            .validateLevel0To4Lite(strengthTdscdma.getLevel()) != null) {
                        record.tdscdmaLevel = strengthTdscdma.getLevel();
                    }
                }

                // A cell is kept only when at least one of its identifiers is known
                boolean isValid = false;

                // A cellId equal to Integer.MAX_VALUE or Long.MAX_VALUE counts as unknown here, and the other
                // identifiers are then tried in turn; a nullable identifier counts only when it is
                // set and not Integer.MAX_VALUE.
                if (
                        (record.cellId != Integer.MAX_VALUE && record.cellId != Long.MAX_VALUE) ||
                                (
                                        record.cpid != null &&
                                                record.cpid != Integer.MAX_VALUE
                                )
                ) {
                    isValid = true;
                } else {
                    if (
                            record.nrPci != null &&
                                    record.nrPci != Integer.MAX_VALUE
                    ) {
                        isValid = true;
                    } else if (
                            record.bsic != null &&
                                    record.bsic != Integer.MAX_VALUE
                    ) {
                        isValid = true;
                    } else if (
                            record.networkId != null &&
                                    record.networkId != Integer.MAX_VALUE
                    ) {
                        isValid = true;
                    } else if (
                            record.systemId != null &&
                                    record.systemId != Integer.MAX_VALUE
                    ) {
                        isValid = true;
                    } else if (
                            record.ltePci != null &&
                                    record.ltePci != Integer.MAX_VALUE
                    ) {
                        isValid = true;
                    } else if (
                            record.psc != null &&
                                    record.psc != Integer.MAX_VALUE
                    ) {
                        isValid = true;
                    }
                }
                // Worked case: an LTE cell whose getCi() equals Integer.MAX_VALUE but whose PCI is
                // 310 fails the first test, passes the ltePci test, and is still added with that
                // cellId. A record whose cellId is still -1L passes the first test, since -1
                // equals neither maximum, but the check below stops it, and it also stops any
                // record with an empty type.
                if (isValid) {
                    if (record.cellId != -1L && !record.type.isEmpty()) {
                        CellEntry entry = new CellEntry(
                                record.cellId,
                                record.type,
                                record.arfcn
                        );
                        // The entry is filled before the search, so when no existing entry matches
                        // it is added with all of its values.
                        fillCellEntry(record, entry);

                        // Updates the first already known matching cell, otherwise adds the new one
                        boolean isFound = false;
                        Iterator<CellEntry> cit = cellGroup.cells.iterator();
                        while (cit.hasNext()) {
                            CellEntry cellEntry = cit.next();
                            // Only the first match is refilled before the loop stops, and the new
                            // entry is then dropped. The matched entry keeps the cellId, type and
                            // arfcn it was built with, because fillCellEntry does not set those.
                            if (cellEntry.matches(entry)) {
                                isFound = true;

                                fillCellEntry(record, cellEntry);
                                break;
                            }
                        }
                        // Cells are only added or refilled here, never removed, so a cell missing
                        // from later scans stays in the list until finish() clears the group.
                        if (!isFound) {
                            cellGroup.cells.add(entry);
                        }
                    }
                }
                // When isDriveTestsApp is true, every CellInfo is written to cellGroup.json under
                // its list index, whatever the validity checks decided, even one with an empty
                // type. It uses a separate entry, so the merged list is not touched.
                if (NetworkUtils.isDriveTestsApp(context)) {
                    CellEntry entry = new CellEntry(
                            record.cellId,
                            record.type,
                            record.arfcn
                    );
                    fillCellEntry(record, entry);

                    cellGroup.json.put(String.valueOf(index), entry.toJson());
                    index++;
                }
            }

            // After the whole list is done, one broadcast per subscription carries this pass's
            // JSON, a fixed state string and the subscription id.
            if (NetworkUtils.isDriveTestsApp(context)) {
                Bundle bundle = new Bundle();
                bundle.putString("state", "NVM");
                bundle.putString("data", cellGroup.json.toString());
                bundle.putInt("subId", state.subscriptionId);

                NetworkUtils.sendStateBroadcast(context.getApplicationContext(), bundle);
            }
        } catch (Throwable e) {
            EDebug.l(e);
        }
    }

    /**
     * After resetValues(), copies into the entry only the values known in this record; a field
     * absent from the record gets no setter call. Plain int fields treat Integer.MAX_VALUE as
     * absent and boxed fields treat null as absent. cellId, type and arfcn are not copied because
     * the CellEntry constructor receives them.
     */
    private void fillCellEntry(CellRecord record, CellEntry entry) {
        if (entry == null)
            return;

        entry.resetValues();

        if (record.lac != Integer.MAX_VALUE) {
            entry.setLac(record.lac);
        }
        if (record.mcc != Integer.MAX_VALUE) {
            entry.setMcc(record.mcc);
        }
        if (record.mnc != Integer.MAX_VALUE) {
            entry.setMnc(record.mnc);
        }
        if (record.tac != Integer.MAX_VALUE) {
            entry.setTac(record.tac);
        }
        if (record.nrPci != null) {
            entry.setNrPci(record.nrPci);
        }
        if (record.mccString != null) {
            entry.setMccString(record.mccString);
        }
        if (record.mncString != null) {
            entry.setMncString(record.mncString);
        }
        // The serving and registered flags are only ever switched on here; a false flag makes no
        // call.
        if (record.primaryServing) {
            entry.markPrimaryServing();
        }
        if (record.secondaryServing) {
            entry.markSecondaryServing();
        }
        if (record.registered) {
            entry.markRegistered();
        }
        if (record.gsmDbm != Integer.MAX_VALUE) {
            entry.setGsmDbm(record.gsmDbm);
        }
        if (record.nrSsRsrp != null) {
            entry.setNrSsRsrp(record.nrSsRsrp);
        }
        if (record.nrCsiRsrp != null) {
            entry.setNrCsiRsrp(record.nrCsiRsrp);
        }
        if (record.tdscdmaRscp != null) {
            entry.setTdscdmaRscp(record.tdscdmaRscp);
        }
        if (record.tdscdmaLevel != null) {
            entry.setTdscdmaLevel(record.tdscdmaLevel);
        }
        if (record.gsmBitErrorRate != null) {
            entry.setGsmBitErrorRate(record.gsmBitErrorRate);
        }
        if (record.gsmLevel != null) {
            entry.setGsmLevel(record.gsmLevel);
        }
        if (record.gsmTimingAdvance != null) {
            entry.setGsmTimingAdvance(record.gsmTimingAdvance);
        }
        if (record.cdmaDbm != null) {
            entry.setCdmaDbm(record.cdmaDbm);
        }
        if (record.cdmaEcio != null) {
            entry.setCdmaEcio(record.cdmaEcio);
        }
        if (record.evdoSnr != null) {
            entry.setEvdoSnr(record.evdoSnr);
        }
        if (record.cdmaLevel != null) {
            entry.setCdmaLevel(record.cdmaLevel);
        }
        if (record.lteRsrp != null) {
            entry.setLteRsrp(record.lteRsrp);
        }
        if (record.lteRsrq != null) {
            entry.setLteRsrq(record.lteRsrq);
        }
        if (record.lteRssnr != null) {
            entry.setLteRssnr(record.lteRssnr);
        }
        if (record.lteCqi != null) {
            entry.setLteCqi(record.lteCqi);
        }
        if (record.lteRssi != null) {
            entry.setLteRssi(record.lteRssi);
        }
        if (record.lteLevel != null) {
            entry.setLteLevel(record.lteLevel);
        }
        if (record.lteTimingAdvance != null) {
            entry.setLteTimingAdvance(record.lteTimingAdvance);
        }
        if (record.wcdmaDbm != null) {
            entry.setWcdmaDbm(record.wcdmaDbm);
        }
        if (record.nrSsSinr != null) {
            entry.setNrSsSinr(record.nrSsSinr);
        }
        if (record.nrSsRsrq != null) {
            entry.setNrSsRsrq(record.nrSsRsrq);
        }
        if (record.nrCsiSinr != null) {
            entry.setNrCsiSinr(record.nrCsiSinr);
        }
        if (record.nrCsiRsrq != null) {
            entry.setNrCsiRsrq(record.nrCsiRsrq);
        }
        if (record.nrLevel != null) {
            entry.setNrLevel(record.nrLevel);
        }
        if (record.bsic != null) {
            entry.setBsic(record.bsic);
        }
        if (record.ltePci != null) {
            entry.setLtePci(record.ltePci);
        }
        if (record.networkId != null) {
            entry.setNetworkId(record.networkId);
        }
        if (record.systemId != null) {
            entry.setSystemId(record.systemId);
        }
        if (record.psc != null) {
            entry.setPsc(record.psc);
        }
        if (record.cpid != null) {
            entry.setCpid(record.cpid);
        }
    }

    /**
     * Builds a fixed example shaped like one subscription's CellList, with one sample cell under
     * "Servers" key "0" and one under "Neighbours" key "1". It has no "subId_" wrapper and does
     * not read cellGroups.
     */
    private String buildSampleJson() {
        final JSONObject mainJson = new JSONObject();
        final JSONObject dataJson = new JSONObject();

        final JSONObject connectedJSON = new JSONObject();
        final JSONObject visibleJSON = new JSONObject();
        try {
            connectedJSON.put("0", CellEntry.createSample().toJson());
            visibleJSON.put("1", CellEntry.createSample().toJson());

            dataJson.put("Servers", connectedJSON);
            dataJson.put("Neighbours", visibleJSON);

            mainJson.put("CellList", dataJson);
        } catch (Exception e) {
            EDebug.l(e);
        }

        return mainJson.toString();
    }

    /**
     * Uses the same grouping as getCellJsonString but returns a map from "subId_<id>" to a map
     * holding the CellList JSONObject. If an exception occurs, it is logged and the subscriptions
     * completed before it are returned.
     */
    private HashMap<String, Object> getCellMap() {
        HashMap<String, Object> resultHashMap = new HashMap<>();

        try {
            // Iterating a shallow copy lets the worker add groups meanwhile; the CellGroup objects
            // themselves are still shared with the worker.
            final HashMap<Integer, CellGroup> groups = snapshotGroups();
            final Iterator<Integer> iterator = groups.keySet().iterator();

            while (iterator.hasNext()) {
                Integer subId = iterator.next();
                final CellGroup cellGroup = groups.get(subId);
                if (cellGroup == null) {
                    continue;
                }

                final HashMap<String, Object> subIdMap = new HashMap<>();
                final JSONObject dataJSON = new JSONObject();

                final JSONObject connectedJSON = new JSONObject();
                final JSONObject visibleJSON = new JSONObject();

                final List<CellEntry> cells = new ArrayList<>(cellGroup.cells);

                // One counter runs across both objects, so their keys never repeat. Cells whose
                // connection status is [1, 0, 0] give Servers {"0"} and Neighbours {"1", "2"}.
                int index = 0;
                for (CellEntry entry : cells) {
                    if (entry.getConnectionStatus() > 0) {
                        connectedJSON.put(String.valueOf(index++), entry.toJson());
                    } else {
                        visibleJSON.put(String.valueOf(index++), entry.toJson());
                    }
                }

                // Empty sides are left out, so a group with only neighbours has no "Servers" key,
                // and a group with no cells still gets an empty CellList object.
                if (connectedJSON.length() > 0) {
                    dataJSON.put("Servers", connectedJSON);
                }
                if (visibleJSON.length() > 0) {
                    dataJSON.put("Neighbours", visibleJSON);
                }

                subIdMap.put("CellList", dataJSON);
                resultHashMap.put("subId_" + subId.toString(), subIdMap);
            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        return resultHashMap;
    }

    /**
     * Serializes every subscription as {"subId_<id>": {"CellList": {"Servers": {...},
     * "Neighbours": {...}}}}; with no groups the result is "{}".
     */
    private String getCellJsonString() {
        final JSONObject mainJSON = new JSONObject();
        try {
            final HashMap<Integer, CellGroup> groups = snapshotGroups();
            final Iterator<Integer> iterator = groups.keySet().iterator();

            while (iterator.hasNext()) {
                Integer subId = iterator.next();
                final CellGroup cellGroup = groups.get(subId);
                if (cellGroup == null) {
                    continue;
                }
                // Copies the cell list before grouping, so the loop works on a fixed list while
                // the worker may keep adding.
                final List<CellEntry> cells = new ArrayList<>(cellGroup.cells);

                final JSONObject subIdJSON = new JSONObject();
                final JSONObject dataJSON = new JSONObject();

                final JSONObject connectedJSON = new JSONObject();
                final JSONObject visibleJSON = new JSONObject();

                int index = 0;
                for (CellEntry entry : cells) {
                    if (entry.getConnectionStatus() > 0) {
                        connectedJSON.put(String.valueOf(index++), entry.toJson());
                    } else {
                        visibleJSON.put(String.valueOf(index++), entry.toJson());
                    }
                }

                if (connectedJSON.length() > 0) {
                    dataJSON.put("Servers", connectedJSON);
                }
                if (visibleJSON.length() > 0) {
                    dataJSON.put("Neighbours", visibleJSON);
                }

                subIdJSON.put("CellList", dataJSON);
                mainJSON.put("subId_" + subId.toString(), subIdJSON);
            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        return mainJSON.toString();
    }

    /**
     * Chooses the output form by mode: 0 gives the JSON string of all subscriptions, 1 the nested
     * map and 2 the sample JSON; any other mode gives null.
     */
    @Override
    public Object getData(int mode) {
        switch (mode) {
            case 0:
                return getCellJsonString();
            case 1:
                return getCellMap();
            case 2:
                return buildSampleJson();
            default:
                return null;
        }
    }

    /**
     * Writes each subscription's cells into the caller's JSON and adds to an existing "subId_<id>"
     * object instead of replacing it. It closes the measurement window: finishTimestamp is set
     * before writing, and both timestamps go back to -1 afterwards, even when an exception cut the
     * loop short, so the next pass opens a new window. The cell lists themselves are not cleared.
     */
    @Override
    public void appendTo(JSONObject mainJSON, boolean usesGeoLocation, boolean usesTimeStamp) {
        EDebug.l("NeighborVisibilityModule::getJsonResult()");

        // With no non-empty group or no location, nothing is written and the timestamps are left
        // as they are.
        if (!isEnabled()) {
            EDebug.l("NeighborVisibilityModule::getJsonResult: INVALID result");
            return;
        }

        finishTimestamp = System.currentTimeMillis();
        try {
            final HashMap<Integer, CellGroup> groups = snapshotGroups();
            final Iterator<Integer> iterator = groups.keySet().iterator();

            while (iterator.hasNext()) {
                Integer subId = iterator.next();
                final CellGroup cellGroup = groups.get(subId);
                if (cellGroup == null) {
                    continue;
                }
                if (!mainJSON.has("subId_" + subId)) {
                    mainJSON.put("subId_" + subId, new JSONObject());
                }
                JSONObject subIdJSON = (JSONObject) mainJSON.get("subId_" + subId);
                final JSONObject dataJSON = new JSONObject();

                final JSONObject connectedJSON = new JSONObject();
                final JSONObject visibleJSON = new JSONObject();

                int index = 0;
                // Iterates cells directly; iteration over a CopyOnWriteArrayList works on a
                // snapshot, so adds from the worker do not disturb it.
                for (CellEntry entry : cellGroup.cells) {
                    if (entry.getConnectionStatus() > 0) {
                        connectedJSON.put(String.valueOf(index++), entry.toJson());
                    } else {
                        visibleJSON.put(String.valueOf(index++), entry.toJson());
                    }
                }

                if (connectedJSON.length() > 0) {
                    dataJSON.put("Servers", connectedJSON);
                }
                if (visibleJSON.length() > 0) {
                    dataJSON.put("Neighbours", visibleJSON);
                }
                // Unlike the getData forms, this method writes no empty CellList.
                if (dataJSON.length() > 0) {
                    subIdJSON.put("CellList", dataJSON);
                }

                // The same window timestamps go into every subscription's object.
                if (usesTimeStamp) {
                    subIdJSON.put("StartTimestamp", startTimestamp);
                    subIdJSON.put("FinishTimestamp", finishTimestamp);
                }
                // isEnabled() has passed and lastLocation is never set back to null, so the
                // location converted here is non-null.
                if (usesGeoLocation) {
                    subIdJSON.put("Location", LocationUtils.convertLocationToJson(lastLocation));
                }
            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        startTimestamp = -1;
        finishTimestamp = -1;
    }

    /**
     * Queues one collection pass for the given subscriptions and returns at once. The location
     * copy is taken on the caller's thread and the cell work runs on the worker, where passes run
     * one after another in posting order because they share a single Looper.
     */
    @Override
    public void update(Location location, final SubscriptionState... states) {
        if (states == null) {
            EDebug.l("@ NeighborVisibilityModule::start(): pState == null");
            return;
        }

        // A thread that has terminated, for example after release(), is replaced with a new one,
        // so update() keeps working after release().
        if (handlerThread == null || handlerThread.getState() == Thread.State.TERMINATED) {
            handlerThread = new HandlerThread("NeighborVisibility");
            handlerThread.start();
        }

        // The location is copied, so later changes to the caller's object do not reach appendTo; a
        // null location keeps the previous one.
        if (location != null)
            lastLocation = new Location(location);

        // Collection runs on the worker thread, while the read methods iterate a copy of
        // cellGroups on the calling thread.
        new Handler(handlerThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {

                    // Only the first pass after a reset sets the start time, so the window runs
                    // from the first collection up to appendTo.
                    if (startTimestamp == -1)
                        startTimestamp = System.currentTimeMillis();

                    for (final SubscriptionState subscriptionState : states) {
                        CellGroup cellGroup;
                        // The lock covers only finding or creating the group, so finish() and the
                        // readers are not blocked while collectCells runs.
                        synchronized (cellGroups) {
                            // A missing key and a key mapped to null both get a new empty group.
                            if (!cellGroups.containsKey(subscriptionState.subscriptionId) ||
                                    cellGroups.get(subscriptionState.subscriptionId) == null) {
                                cellGroups.put(subscriptionState.subscriptionId, new CellGroup());
                            }
                            cellGroup = cellGroups.get(subscriptionState.subscriptionId);
                        }
                        collectCells(cellGroup,
                                subscriptionState);
                    }

                } catch (Exception e) {
                    EDebug.l(e);
                }
            }
        });
    }

    /**
     * Returns true only when some subscription has at least one collected cell and a location has
     * arrived; a null lastLocation makes it false even when cells exist.
     */
    @Override
    public boolean isEnabled() {
        boolean hasOne = false;

        HashMap<Integer, CellGroup> groups = snapshotGroups();
        Iterator<Integer> iterator = groups.keySet().iterator();

        while (iterator.hasNext()) {
            Integer subId = iterator.next();
            StateSource cellGroup = groups.get(subId);
            if (cellGroup != null && cellGroup.isEnabled()) {
                hasOne = true;
                break;
            }
        }

        return hasOne && lastLocation != null;
    }

    /**
     * Drops all groups and resets the window but keeps lastLocation and the worker thread. A pass
     * already queued on the worker creates groups again when it runs.
     */
    @Override
    public void finish() {
        startTimestamp = -1;
        finishTimestamp = -1;

        synchronized (cellGroups) {
            cellGroups.clear();
        }
    }

    /**
     * Returns a shallow copy taken under the lock, so callers can walk the keys without holding it
     * while the worker adds subscriptions; the CellGroup values are the same objects.
     */
    private HashMap<Integer, CellGroup> snapshotGroups() {
        synchronized (cellGroups) {
            return new HashMap<>(cellGroups);
        }
    }

    /**
     * Returns the stored copy itself, not a new one.
     */
    @Override
    public Location getLocation() {
        return lastLocation;
    }

    /**
     * HandlerThread.quit() ends the looper without running messages still queued, so a posted pass
     * may be dropped; the groups stay until finish().
     */
    @Override
    public void release() {
        if (handlerThread != null)
            handlerThread.quit();
    }

    @Override
    public String getName() {
        return "NeighborVisibility";
    }

    /**
     * Per-subscription state: the merged cell list that every reader reports and the JSON of the
     * latest pass for the broadcast. A group counts as enabled once its list holds a cell.
     */
    private class CellGroup implements StateSource {

        /**
         * Replaced at the start of each collectCells call and written only on the worker thread.
         */
        JSONObject json = new JSONObject();
        /**
         * A CopyOnWriteArrayList, so the worker can add or refill entries while readers iterate.
         */
        volatile List<CellEntry> cells = new CopyOnWriteArrayList<>();

        @Override
        public boolean isEnabled() {
            return cells != null && !cells.isEmpty();
        }

    }

    /**
     * Scratch values for one CellInfo. Plain int fields use Integer.MAX_VALUE as not set, cellId
     * uses -1L, type uses the empty string and the boxed fields use null. Which fields are filled
     * depends on the technology branch that ran.
     */
    private class CellRecord {
        int gsmDbm = Integer.MAX_VALUE;
        int arfcn = Integer.MAX_VALUE;
        /**
         * A cellId still at -1L keeps the record out of cellGroup.cells, even though it passes the
         * first validity test.
         */
        long cellId = -1L;
        int mcc = Integer.MAX_VALUE;
        int mnc = Integer.MAX_VALUE;
        int lac = Integer.MAX_VALUE;
        int tac = Integer.MAX_VALUE;
        Integer nrSsRsrp = null;
        Integer nrCsiRsrp = null;
        String mccString = null;
        String mncString = null;
        /**
         * Stays empty unless a technology branch sets it, and an empty type also keeps the record
         * out of the cell list.
         */
        String type = "";
        Integer tdscdmaRscp = null;
        Integer tdscdmaLevel = null;
        Integer gsmBitErrorRate = null;
        Integer gsmLevel = null;
        Integer gsmTimingAdvance = null;
        Integer cdmaDbm = null;
        Integer cdmaEcio = null;
        Integer evdoSnr = null;
        Integer cdmaLevel = null;
        Integer lteRsrp = null;
        Integer lteRsrq = null;
        Integer lteRssnr = null;
        Integer lteCqi = null;
        Integer lteRssi = null;
        Integer lteLevel = null;
        Integer lteTimingAdvance = null;
        Integer wcdmaDbm = null;
        Integer nrSsSinr = null;
        Integer nrSsRsrq = null;
        Integer nrCsiSinr = null;
        Integer nrCsiRsrq = null;
        Integer nrLevel = null;
        Integer nrPci = null;
        /**
         * These three flags are set only on Android P and later; the registered flag is set on
         * every release.
         */
        boolean primaryServing = false;
        boolean secondaryServing = false;
        boolean registered = false;
        Integer bsic = null;
        Integer ltePci = null;
        Integer networkId = null;
        Integer systemId = null;
        Integer psc = null;
        Integer cpid = null;
    }
}
