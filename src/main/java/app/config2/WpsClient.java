/*
 * Adapts an Android Context into the Context2 AbstractWps expects, by wrapping it in
 * AndroidFactory.
 */
package app.config2;

import android.content.Context;
import app.context.AndroidFactory;

public class WpsClient extends AbstractWps
{
    public WpsClient(Context context)
    {
        super(new AndroidFactory(context));
    }

    @Override
    protected boolean isXps()
    {
        throw new AbstractMethodError();
    }
}
