package model;

/**
 * One command run in one grid cell of a job, with when it ran.
 */
public class TestRecord {

    private final String jobId;
    private final String gridId;
    private final String commandId;
    private final long timestamp;

    public TestRecord(String jobId, String gridId, String commandId, long timestamp) {
        this.jobId = jobId;
        this.gridId = gridId;
        this.commandId = commandId;
        this.timestamp = timestamp;
    }

    public String getJobId() {
        return jobId;
    }

    public String getGridId() {
        return gridId;
    }

    public String getCommandId() {
        return commandId;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
