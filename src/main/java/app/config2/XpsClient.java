/*
 * Android client whose isXps returns true, so AbstractWps passes boost as false.
 */
package app.config2;

import android.content.Context;

public class XpsClient extends WpsClient
{
    public XpsClient(Context context)
    {
        super(context);
    }

    @Override
    protected boolean isXps()
    {
        return true;
    }
}
