package com.bradania.android.sdk.Public;

import java.util.ArrayList;

/**
 * One ping run as PingUtils fills it: the round-trip times in ms, their summary (min -1 when no
 * ping succeeded) and the packet counts.
 */
public class PingResult {

    public ArrayList<Float> array = new ArrayList<>();
    public float min = -1;
    public float avg = -1;
    public float max = -1;
    public float mdev = -1;
    public int packetsTransmitted;
    public int packetsReceived;
    public int packetsOutOfOrder;
}
