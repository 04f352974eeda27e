/*
 * Immutable value with an optional id, a name, a level and a fraction, shallow-cloned and
 * formatted for display.
 */
package app.config2;

import java.io.Serializable;
import java.util.Locale;

public class Beacon implements Cloneable, Serializable
{
    public Beacon(String name, float level, float fraction)
    {
        this(null, name, level, fraction);
    }

    @Override
    public Beacon clone()
    {
        try
        {
            return (Beacon) super.clone();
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

    /**
     * Returns -1 when no id was given, so callers should use hasId to tell a missing id apart from
     * a stored one.
     */
    public long getId()
    {
        return hasId() ? id : -1;
    }

    public float getLevel()
    {
        return level;
    }

    public String getName()
    {
        return name;
    }

    public boolean hasId()
    {
        return id != null;
    }

    @Override
    public String toString()
    {
        return String.format(Locale.ROOT, "%s/%.1f @%d%%", name, level, (int)(fraction * 100));
    }

    public Beacon(Long id, String name, float level, float fraction)
    {
        this.id = id;
        this.name = name;
        this.level = level;
        this.fraction = fraction;
    }

    private final Long id;
    private final String name;
    private final float level;
    private final float fraction;
}
