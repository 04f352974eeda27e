package app.cell;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.CellIdentityNr;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthNr;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Public.EDebug;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One cell (serving or neighbour) as the SDK reports it: identity, connection state and the
 * signal values of its radio type. Unknown values stay unset (Integer.MAX_VALUE for the plain
 * ints, null for the boxed ones) and are left out of the JSON.
 */
public class CellEntry {

    private static final int UNKNOWN = Integer.MAX_VALUE;

    private final long cellId;
    private final String type;
    private final int arfcn;

    private int lac, mcc, mnc, tac, gsmDbm;
    private String mccString, mncString;
    private boolean primaryServing, secondaryServing, registered;
    private Integer nrPci, nrSsRsrp, nrCsiRsrp, nrSsSinr, nrSsRsrq, nrCsiSinr, nrCsiRsrq, nrLevel;
    private Integer tdscdmaRscp, tdscdmaLevel, cpid;
    private Integer gsmBitErrorRate, gsmLevel, gsmTimingAdvance, bsic;
    private Integer cdmaDbm, cdmaEcio, evdoSnr, cdmaLevel, networkId, systemId;
    private Integer lteRsrp, lteRsrq, lteRssnr, lteCqi, lteRssi, lteLevel, lteTimingAdvance, ltePci;
    private Integer wcdmaDbm, psc;

    public CellEntry(long cellId, String type, int arfcn) {
        this.cellId = cellId;
        this.type = type;
        this.arfcn = arfcn;
        resetValues();
    }

    public void resetValues() {
        lac = mcc = mnc = tac = gsmDbm = UNKNOWN;
        mccString = mncString = null;
        primaryServing = secondaryServing = registered = false;
        nrPci = nrSsRsrp = nrCsiRsrp = nrSsSinr = nrSsRsrq = nrCsiSinr = nrCsiRsrq = nrLevel = null;
        tdscdmaRscp = tdscdmaLevel = cpid = null;
        gsmBitErrorRate = gsmLevel = gsmTimingAdvance = bsic = null;
        cdmaDbm = cdmaEcio = evdoSnr = cdmaLevel = networkId = systemId = null;
        lteRsrp = lteRsrq = lteRssnr = lteCqi = lteRssi = lteLevel = lteTimingAdvance = ltePci = null;
        wcdmaDbm = psc = null;
    }

    /** The same cell: same radio type, cell id and channel. */
    public boolean matches(CellEntry other) {
        return other != null && cellId == other.cellId && arfcn == other.arfcn
                && type != null && type.equals(other.type);
    }

    /** 1 primary serving (or registered), 2 secondary serving, 0 a neighbour. */
    public int getConnectionStatus() {
        if (primaryServing) return CellInfo.CONNECTION_PRIMARY_SERVING;
        if (secondaryServing) return CellInfo.CONNECTION_SECONDARY_SERVING;
        return registered ? CellInfo.CONNECTION_PRIMARY_SERVING : CellInfo.CONNECTION_NONE;
    }

    public String getCellType() {
        return type;
    }

    public void setLac(int lac) { this.lac = lac; }
    public void setMcc(int mcc) { this.mcc = mcc; }
    public void setMnc(int mnc) { this.mnc = mnc; }
    public void setTac(int tac) { this.tac = tac; }
    public void setMccString(String mccString) { this.mccString = mccString; }
    public void setMncString(String mncString) { this.mncString = mncString; }
    public void markPrimaryServing() { primaryServing = true; }
    public void markSecondaryServing() { secondaryServing = true; }
    public void markRegistered() { registered = true; }
    public void setGsmDbm(int gsmDbm) { this.gsmDbm = gsmDbm; }
    public void setGsmBitErrorRate(Integer value) { gsmBitErrorRate = value; }
    public void setGsmLevel(Integer value) { gsmLevel = value; }
    public void setGsmTimingAdvance(Integer value) { gsmTimingAdvance = value; }
    public void setBsic(Integer value) { bsic = value; }
    public void setCdmaDbm(Integer value) { cdmaDbm = value; }
    public void setCdmaEcio(Integer value) { cdmaEcio = value; }
    public void setEvdoSnr(Integer value) { evdoSnr = value; }
    public void setCdmaLevel(Integer value) { cdmaLevel = value; }
    public void setNetworkId(Integer value) { networkId = value; }
    public void setSystemId(Integer value) { systemId = value; }
    public void setLteRsrp(Integer value) { lteRsrp = value; }
    public void setLteRsrq(Integer value) { lteRsrq = value; }
    public void setLteRssnr(Integer value) { lteRssnr = value; }
    public void setLteCqi(Integer value) { lteCqi = value; }
    public void setLteRssi(Integer value) { lteRssi = value; }
    public void setLteLevel(Integer value) { lteLevel = value; }
    public void setLteTimingAdvance(Integer value) { lteTimingAdvance = value; }
    public void setLtePci(Integer value) { ltePci = value; }
    public void setWcdmaDbm(Integer value) { wcdmaDbm = value; }
    public void setPsc(Integer value) { psc = value; }
    public void setTdscdmaRscp(Integer value) { tdscdmaRscp = value; }
    public void setTdscdmaLevel(Integer value) { tdscdmaLevel = value; }
    public void setCpid(Integer value) { cpid = value; }
    public void setNrPci(Integer value) { nrPci = value; }
    public void setNrSsRsrp(Integer value) { nrSsRsrp = value; }
    public void setNrSsRsrq(Integer value) { nrSsRsrq = value; }
    public void setNrSsSinr(Integer value) { nrSsSinr = value; }
    public void setNrCsiRsrp(Integer value) { nrCsiRsrp = value; }
    public void setNrCsiRsrq(Integer value) { nrCsiRsrq = value; }
    public void setNrCsiSinr(Integer value) { nrCsiSinr = value; }
    public void setNrLevel(Integer value) { nrLevel = value; }

    public JSONObject toJson() {
        return toJson(false);
    }

    /** withStatus also writes the connection status and the registered flag. */
    public JSONObject toJson(boolean withStatus) {
        JSONObject json = new JSONObject();
        try {
            json.put("Type", type);
            json.put("CellId", cellId);
            putKnown(json, "Arfcn", arfcn);
            putKnown(json, "Lac", lac);
            putKnown(json, "Mcc", mcc);
            putKnown(json, "Mnc", mnc);
            putKnown(json, "Tac", tac);
            putKnown(json, "GsmDbm", gsmDbm);
            json.putOpt("MccString", mccString);
            json.putOpt("MncString", mncString);
            json.putOpt("GsmBitErrorRate", gsmBitErrorRate);
            json.putOpt("GsmLevel", gsmLevel);
            json.putOpt("GsmTimingAdvance", gsmTimingAdvance);
            json.putOpt("Bsic", bsic);
            json.putOpt("CdmaDbm", cdmaDbm);
            json.putOpt("CdmaEcio", cdmaEcio);
            json.putOpt("EvdoSnr", evdoSnr);
            json.putOpt("CdmaLevel", cdmaLevel);
            json.putOpt("NetworkId", networkId);
            json.putOpt("SystemId", systemId);
            json.putOpt("LteRsrp", lteRsrp);
            json.putOpt("LteRsrq", lteRsrq);
            json.putOpt("LteRssnr", lteRssnr);
            json.putOpt("LteCqi", lteCqi);
            json.putOpt("LteRssi", lteRssi);
            json.putOpt("LteLevel", lteLevel);
            json.putOpt("LteTimingAdvance", lteTimingAdvance);
            json.putOpt("LtePci", ltePci);
            json.putOpt("WcdmaDbm", wcdmaDbm);
            json.putOpt("Psc", psc);
            json.putOpt("TdscdmaRscp", tdscdmaRscp);
            json.putOpt("TdscdmaLevel", tdscdmaLevel);
            json.putOpt("Cpid", cpid);
            json.putOpt("NrPci", nrPci);
            json.putOpt("NrSsRsrp", nrSsRsrp);
            json.putOpt("NrSsRsrq", nrSsRsrq);
            json.putOpt("NrSsSinr", nrSsSinr);
            json.putOpt("NrCsiRsrp", nrCsiRsrp);
            json.putOpt("NrCsiRsrq", nrCsiRsrq);
            json.putOpt("NrCsiSinr", nrCsiSinr);
            json.putOpt("NrLevel", nrLevel);
            if (withStatus) {
                json.put("ConnectionStatus", getConnectionStatus());
                json.put("Registered", registered);
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        return json;
    }

    private static void putKnown(JSONObject json, String key, int value) throws Exception {
        if (value != UNKNOWN) json.put(key, value);
    }

    private static Integer known(int value) {
        return value == UNKNOWN ? null : value;
    }

    /** An LTE serving cell with typical values, showing the shape of the output. */
    public static CellEntry createSample() {
        CellEntry sample = new CellEntry(12345678L, "Lte", 1300);
        sample.setMcc(262);
        sample.setMnc(1);
        sample.setTac(4711);
        sample.setLtePci(101);
        sample.setLteRsrp(-95);
        sample.setLteRsrq(-10);
        sample.setLteRssnr(12);
        sample.setLteLevel(3);
        sample.markRegistered();
        sample.markPrimaryServing();
        return sample;
    }

    /** All cells the modem reports; empty without the location permission or on error. */
    public static List<CellInfo> getCellInfoList(Context context, TelephonyManager telephonyManager) {
        try {
            if (telephonyManager != null && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                List<CellInfo> list = telephonyManager.getAllCellInfo();
                if (list != null) return list;
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        return new ArrayList<>();
    }

    /** The registered (serving) cell of the list, or null when none is registered. */
    public static CellEntry fromCellInfoList(List<CellInfo> cellInfoList) {
        if (cellInfoList == null) return null;
        for (CellInfo info : cellInfoList) {
            if (info.isRegistered()) {
                CellEntry entry = fromCellInfo(info);
                if (entry != null) return entry;
            }
        }
        return null;
    }

    /** Logs each reported cell. */
    public static void processCells(List<CellInfo> cellInfoList) {
        if (cellInfoList == null) return;
        for (CellInfo info : cellInfoList) {
            CellEntry entry = fromCellInfo(info);
            if (entry != null) EDebug.l("CellEntry::processCells " + entry.toJson(true));
        }
    }

    private static CellEntry fromCellInfo(CellInfo info) {
        CellEntry entry = null;
        if (info instanceof CellInfoLte) {
            CellInfoLte lte = (CellInfoLte) info;
            entry = new CellEntry(lte.getCellIdentity().getCi(), "Lte", lte.getCellIdentity().getEarfcn());
            entry.setMcc(lte.getCellIdentity().getMcc());
            entry.setMnc(lte.getCellIdentity().getMnc());
            entry.setTac(lte.getCellIdentity().getTac());
            entry.setLtePci(known(lte.getCellIdentity().getPci()));
            entry.setLteRsrp(known(lte.getCellSignalStrength().getRsrp()));
            entry.setLteRsrq(known(lte.getCellSignalStrength().getRsrq()));
            entry.setLteLevel(known(lte.getCellSignalStrength().getLevel()));
        } else if (info instanceof CellInfoGsm) {
            CellInfoGsm gsm = (CellInfoGsm) info;
            entry = new CellEntry(gsm.getCellIdentity().getCid(), "Gsm", gsm.getCellIdentity().getArfcn());
            entry.setMcc(gsm.getCellIdentity().getMcc());
            entry.setMnc(gsm.getCellIdentity().getMnc());
            entry.setLac(gsm.getCellIdentity().getLac());
            entry.setGsmDbm(gsm.getCellSignalStrength().getDbm());
            entry.setGsmLevel(gsm.getCellSignalStrength().getLevel());
        } else if (info instanceof CellInfoWcdma) {
            CellInfoWcdma wcdma = (CellInfoWcdma) info;
            entry = new CellEntry(wcdma.getCellIdentity().getCid(), "Wcdma", wcdma.getCellIdentity().getUarfcn());
            entry.setMcc(wcdma.getCellIdentity().getMcc());
            entry.setMnc(wcdma.getCellIdentity().getMnc());
            entry.setLac(wcdma.getCellIdentity().getLac());
            entry.setPsc(known(wcdma.getCellIdentity().getPsc()));
            entry.setWcdmaDbm(known(wcdma.getCellSignalStrength().getDbm()));
        } else if (info instanceof CellInfoCdma) {
            CellInfoCdma cdma = (CellInfoCdma) info;
            entry = new CellEntry(cdma.getCellIdentity().getBasestationId(), "Cdma", UNKNOWN);
            entry.setNetworkId(known(cdma.getCellIdentity().getNetworkId()));
            entry.setSystemId(known(cdma.getCellIdentity().getSystemId()));
            entry.setCdmaDbm(known(cdma.getCellSignalStrength().getCdmaDbm()));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info instanceof CellInfoTdscdma) {
            CellInfoTdscdma td = (CellInfoTdscdma) info;
            entry = new CellEntry(td.getCellIdentity().getCid(), "Tdscdma", CellIdentityUtils.getUarfcn(td.getCellIdentity()));
            entry.setLac(td.getCellIdentity().getLac());
            entry.setCpid(known(td.getCellIdentity().getCpid()));
            entry.setTdscdmaRscp(known(td.getCellSignalStrength().getRscp()));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info instanceof CellInfoNr) {
            CellInfoNr nr = (CellInfoNr) info;
            if (!(nr.getCellIdentity() instanceof CellIdentityNr)) return null;
            CellIdentityNr identity = (CellIdentityNr) nr.getCellIdentity();
            entry = new CellEntry(identity.getNci(), "Nr", identity.getNrarfcn());
            entry.setTac(identity.getTac());
            entry.setNrPci(known(identity.getPci()));
            entry.setMccString(identity.getMccString());
            entry.setMncString(identity.getMncString());
            CellSignalStrengthNr signal = (CellSignalStrengthNr) nr.getCellSignalStrength();
            entry.setNrSsRsrp(known(signal.getSsRsrp()));
            entry.setNrSsRsrq(known(signal.getSsRsrq()));
            entry.setNrSsSinr(known(signal.getSsSinr()));
        }
        if (entry != null && info.isRegistered()) entry.markRegistered();
        return entry;
    }
}
