package app.server;

/**
 * What the location server's /sysinfo tells of itself: the endpoint asked, a status ("OK" or the
 * error met), and the server and database versions it reports (null when absent or on error).
 */
public final class ServerInfo {
    public final String endpoint;
    public final String status;
    public final String serverVersion;
    public final Integer dbBeaconsVersion;
    public final String dbBeaconsDate;
    public final String dbIpDate;
    public final String dbCellRfDbDate;

    public ServerInfo(String endpoint, String status) {
        this(endpoint, status, null, null, null, null, null);
    }

    public ServerInfo(String endpoint, String serverVersion, Integer dbBeaconsVersion,
                      String dbBeaconsDate, String dbIpDate, String dbCellRfDbDate) {
        this(endpoint, "OK", serverVersion, dbBeaconsVersion, dbBeaconsDate, dbIpDate, dbCellRfDbDate);
    }

    private ServerInfo(String endpoint, String status, String serverVersion, Integer dbBeaconsVersion,
                       String dbBeaconsDate, String dbIpDate, String dbCellRfDbDate) {
        this.endpoint = endpoint;
        this.status = status;
        this.serverVersion = serverVersion;
        this.dbBeaconsVersion = dbBeaconsVersion;
        this.dbBeaconsDate = dbBeaconsDate;
        this.dbIpDate = dbIpDate;
        this.dbCellRfDbDate = dbCellRfDbDate;
    }
}
