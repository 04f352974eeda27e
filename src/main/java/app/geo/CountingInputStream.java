/*
 * Wraps a stream and counts the bytes returned by reads and skips, so getCount gives the position
 * reached. mark records the count, and reset restores it along with the wrapped stream. The first
 * read that reports end of stream runs the close action, which is then dropped so that it never
 * runs twice.
 */
package app.geo;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends FilterInputStream
{
    private long count;
    private long markPosition = -1;
    private Runnable closeAction;

    public CountingInputStream(InputStream in, Runnable closeAction)
    {
        super(in);
        this.closeAction = closeAction;
    }

    /**
     * Clearing the field under the lock makes the action one-shot, even when several threads reach
     * end of stream.
     */
    private synchronized void runCloseActionOnce()
    {
        if(closeAction != null)
        {
            closeAction.run();
            closeAction = null;
        }
    }

    public long getCount()
    {
        return count;
    }

    public synchronized void mark(int readlimit)
    {
        in.mark(readlimit);
        markPosition = count;
    }

    public int read() throws IOException
    {
        int result = in.read();
        if(result != -1)
        {
            count++;
        }
        else
        {
            runCloseActionOnce();
        }
        return result;
    }


    public synchronized void reset() throws IOException
    {
        if(!in.markSupported())
        {
            throw new IOException("Mark not supported");
        }
        // Without a prior mark, reset fails here rather than restoring a count that has no
        // meaning.
        if(markPosition == -1)
        {
            throw new IOException("Mark not set");
        }

        in.reset();
        count = markPosition;
    }

    public long skip(long n) throws IOException
    {
        // Adds the number of bytes actually skipped, which can be less than n.
        long result = in.skip(n);
        count += result;
        return result;
    }

    public int read(byte[] bytes) throws IOException
    {
        int result = in.read(bytes);
        if(result != -1)
        {
            count += result;
        }
        else
        {
            runCloseActionOnce();
        }
        return result;
    }

    public int read(byte[] bytes, int start, int length) throws IOException
    {
        int result = in.read(bytes, start, length);
        if(result != -1)
        {
            count += result;
        }
        else
        {
            runCloseActionOnce();
        }
        return result;
    }
}
