package app.probe2;

import java.util.ArrayList;

import app.config.Command;

/**
 * One probe run handed to ProbeCommandsManager.runCommand: the "<CMD>"-separated commands, where
 * the result goes ("logc"), the time limit and the roaming rule.
 */
public class LaunchRequest {

    public String sdkName;
    public String timestamp;
    public String commandId;
    public String commands;
    public String resultTargets;
    public int delay;
    public long timeLimit;
    public boolean allowRoaming;
    public boolean backgroundJob;
    public ArrayList<Command.DateRange> schedule;
    public ArrayList<Command.HourRange> excludedHourRanges;
}
