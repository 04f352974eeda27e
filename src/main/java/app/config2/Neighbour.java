/*
 * Immutable value with an optional id, a name, a fraction and an optional Beacon, shallow-cloned
 * and formatted with its beacon.
 */
package app.config2;

import app.geo.CollectionUtils;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Neighbour implements Cloneable, Serializable
{
    public Neighbour(String name, float fraction, Beacon beacon)
    {
        this(null, name, fraction, beacon);
    }

    /**
     * The copy shares the same Beacon object, which is safe to share only because Beacon's fields
     * are final.
     */
    @Override
    public Neighbour clone()
    {
        try
        {
            return (Neighbour) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new AssertionError();
        }
    }

    public float getFraction()
    {
        return fraction;
    }

    public Beacon getBeacon()
    {
        return beacon;
    }

    /**
     * Returns -1 when no id was given; hasId tells that apart from a stored id.
     */
    public long getId()
    {
        return hasId() ? id : -1;
    }

    public String getName()
    {
        return name;
    }

    public boolean hasBeacon()
    {
        return beacon != null;
    }

    public boolean hasId()
    {
        return id != null;
    }

    @Override
    public String toString()
    {
        List<String> tokens = new ArrayList<>();

        tokens.add(String.format(
                Locale.ROOT, "%s @%d%%", name, (int) (fraction * 100)));

        if (hasBeacon())
            tokens.add(beacon.toString());

        return CollectionUtils.join(tokens, " ");
    }

    public Neighbour(Long id, String name, float fraction, Beacon beacon)
    {
        this.id = id;
        this.name = name;
        this.fraction = fraction;
        this.beacon = beacon;
    }

    private final Long id;
    private final String name;
    private final float fraction;
    private final Beacon beacon;
}
