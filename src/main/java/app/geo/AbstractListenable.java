/*
 * Holds one listener and, when notified, passes this object to its onItemReady; with no listener
 * set, nothing happens.
 */
package app.geo;

public abstract class AbstractListenable implements Listenable{
    private ItemListener listener;

    protected synchronized void notifyListener()
    {
        if(listener != null)
        {
            listener.onItemReady(this);
        }
    }

    public synchronized void setListener(final ItemListener listener)
    {
        this.listener = listener;
    }
}
