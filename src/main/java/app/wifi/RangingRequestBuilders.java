package app.wifi;

import android.net.wifi.rtt.RangingRequest;

/**
 * Helpers for {@link RangingRequest.Builder}.
 */
public final class RangingRequestBuilders
{
    /**
     * Sets the number of RTT frames to send to each peer in each burst.
     *
     * @param builder The builder to configure.
     * @param burstSize The burst size.
     *
     * @return The same <code>builder</code> passed in.
     */
    public static RangingRequest.Builder setBurstSize(RangingRequest.Builder builder,
                                                      int burstSize)
    {
        // Returns the builder for chaining; burstSize is passed on unchecked, leaving any range
        // check to the platform builder.
        return builder.setRttBurstSize(burstSize);
    }
}
