package com.bradania.android.sdk.Public;

import java.util.ArrayList;
import java.util.List;

/** Statistics of one ping run (times in ms); min stays -1 when no reply came. */
public class PingResult {
    public List<Float> array = new ArrayList<>();
    public float min = -1;
    public float avg;
    public float max;
    public float mdev;
    public int packetsTransmitted;
    public int packetsReceived;
    public int packetsOutOfOrder;
}
