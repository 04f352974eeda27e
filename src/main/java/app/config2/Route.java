/*
 * Holds a key, name and destination; only the name and destination are used for display.
 */
package app.config2;

import java.io.Serializable;

public class Route implements Cloneable, Serializable
{
    public Route(String key, String name, String destination)
    {
        this.key = key;
        this.name = name;
        this.destination = destination;
    }

    /**
     * Returns "N/A" without a name; destination is appended only with a name, as name "A1",
     * destination "North" gives "A1 (North dst)".
     */
    @Override
    public String toString()
    {
        String desc = "N/A";

        if (name != null && !name.isEmpty())
        {
            desc = name;

            if (destination != null && !destination.isEmpty())
                desc += " (" + destination + " dst)";
        }

        return desc;
    }

    private String key;
    private String name;
    private String destination;
}
