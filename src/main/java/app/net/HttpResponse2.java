/*
 * Abstract holder for one HTTP response: subclasses fill the protected fields, and callers read
 * them through the getters. Until a subclass sets them, the fields keep neutral defaults: status
 * 0, empty content type and headers, length 0, last-modified -1, and null encoding, url and
 * stream. close() closes the body stream if one was set and passes any failure on unchecked.
 */
package app.net;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

public abstract class HttpResponse2
{

    protected int statusCode = 0;
    protected String contentType = "";
    protected Map<String, String> headers = Collections.emptyMap();
    protected String contentEncoding = null;
    protected long contentLength = 0;
    protected String url = null;
    protected long lastModified = -1;
    protected InputStream stream = null;

    protected HttpResponse2() {
    }

    public void close() {
        try {
            // The field is read once into a local, so the null check and the close act on the same
            // reference.
            InputStream stream = this.stream;
            if (stream != null)
                stream.close();
        }
        catch (Throwable e) {
            // sneakyThrow never returns; writing throw only ends this path as far as Java's flow
            // checks go.
            throw sneakyThrow(e);
        }
    }

    public InputStream getStream() {
        return stream;
    }

    public String getUrl() {
        return url;
    }

    public String getContentEncoding() {
        return contentEncoding;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public long getContentLength() {
        return contentLength;
    }

    public int getStatusCode2() {
        return statusCode;
    }

    public String getContentType() {
        return contentType;
    }

    // rethrows any exception, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so it never fails at runtime, and T is inferred as an unchecked
        // type at the call, so no caller must declare the checked exception.
        throw (T) thrown;
    }

}
