package app.log;

/**
 * The SDK's debug counters (stored as Gson JSON): rows stored, sent and cleared per log kind
 * (S, PM, C), and the sessions and listeners they were counted in.
 */
public class ClearLogCommand {

    public enum ClearLogKind {
        DB_LOG_S, DB_LOG_PM, DB_LOG_C,
        SENT_LOG_S, SENT_LOG_PM, SENT_LOG_C,
        DB_CLEAR_LOG_S, DB_CLEAR_LOG_C, DB_CLEAR_LOG_PM
    }

    private long dbLogS, dbLogPm, dbLogC;
    private long sentLogS, sentLogPm, sentLogC;
    private long dbClearLogS, dbClearLogC, dbClearLogPm;
    private String sessions;
    private String signalListen;
    private String appListen;

    public long getDbLogS() { return dbLogS; }
    public void setDbLogS(long value) { dbLogS = value; }
    public long getDbLogPm() { return dbLogPm; }
    public void setDbLogPm(long value) { dbLogPm = value; }
    public long getDbLogC() { return dbLogC; }
    public void setDbLogC(long value) { dbLogC = value; }
    public long getSentLogS() { return sentLogS; }
    public void setSentLogS(long value) { sentLogS = value; }
    public long getSentLogPm() { return sentLogPm; }
    public void setSentLogPm(long value) { sentLogPm = value; }
    public long getSentLogC() { return sentLogC; }
    public void setSentLogC(long value) { sentLogC = value; }
    public long getDbClearLogS() { return dbClearLogS; }
    public void setDbClearLogS(long value) { dbClearLogS = value; }
    public long getDbClearLogC() { return dbClearLogC; }
    public void setDbClearLogC(long value) { dbClearLogC = value; }
    public long getDbClearLogPm() { return dbClearLogPm; }
    public void setDbClearLogPm(long value) { dbClearLogPm = value; }

    public String getSessions() { return sessions; }
    public String getSignalListen() { return signalListen; }
    public String getAppListen() { return appListen; }

    /** "S|PM|C" */
    public String getSentCountersStr() {
        return sentLogS + "|" + sentLogPm + "|" + sentLogC;
    }

    public String getDbCountersStr() {
        return dbLogS + "|" + dbLogPm + "|" + dbLogC;
    }

    public String getDbClearCountersStr() {
        return dbClearLogS + "|" + dbClearLogPm + "|" + dbClearLogC;
    }
}
