/*
 * Static helpers for a network probe: estimating the byte size of HTTP request and response
 * headers, extracting a DNS resolver address from a JSON lookup reply, and converting between text
 * or buffered bytes and gzip-compressed Base64. Each method logs and swallows failures and signals
 * them through its return value instead: -1 for header sizes, an empty string for the resolver,
 * and a string starting with |ERROR= for compression.
 */
package app.probe2;

import android.util.Base64;

import com.bradania.android.sdk.Public.EDebug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NetworkUtils {

    /**
     * Counts each header value as its name, a colon and space, the value and CRLF, then adds a
     * final CRLF for the blank line: one header Host with value a.b gives 4+2+3+2+2 = 13.
     */
    public static int getRequestHeadersSize(HttpURLConnection conn) {
        int headersLength = 0;
        try {
            for (Map.Entry<String, List<String>> entries : conn.getRequestProperties().entrySet()) {
                for (String entry : entries.getValue()) {
                    headersLength += entries.getKey().length() + 2 + entry.length() + 2;
                }
            }
            headersLength += 2;
        } catch (Exception e) {
            EDebug.log(e, "GetRequestHeadersSize");
            headersLength = -1;
        }
        return headersLength;
    }

    public static String getDnsResolverIp() {
        String ips = "";
        try {
            // An empty reply, or one lacking either marker, leaves the result empty.
            String s = ProbeCommands.getHttpResponse("https://edns.ip-api.com/json", 4096L);

            if (!s.isEmpty()) {
                if (s.contains("\"dns\"") && s.contains("\"ip\": \"")) {
                    // Takes the text after the last "ip": " marker up to the last quote in the
                    // whole reply, so a reply ending in "ip": "abc"}} yields abc; this works only
                    // when the address is the final quoted value.
                    ips = s.substring(s.lastIndexOf("\"ip\": \"") + 7, s.lastIndexOf("\""));
                }
            }
        } catch (Exception e) {
            EDebug.log(e, "GetDNSResolverIP");
        }
        return ips;
    }

    public static String compressStream(ByteArrayOutputStream os) {
        try {
            ByteArrayOutputStream out = null;
            String encoded;
            out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(os.toByteArray());
            gzip.close();
            byte[] compressed = out.toByteArray();
            out.close();
            // NO_WRAP keeps the encoded output on one line with no line breaks.
            encoded = Base64.encodeToString(compressed, Base64.NO_WRAP);
            return encoded;
        } catch (Exception e) {
            String error = "|ERROR=" + e.getMessage();
            EDebug.log(e, "compress");
            return error;
        }
    }

    public static String compressString(final String str) {
        try {
            if (str == null || str.isEmpty()) {
                return "";
            }

            String encoded = "";
            ByteArrayOutputStream out = null;

            out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            // Encodes as UTF-8 so that decompressString, which decodes UTF-8, gets back the same
            // text.
            gzip.write(str.getBytes("UTF-8"));
            gzip.close();
            byte[] compressed = out.toByteArray();
            out.close();
            encoded = Base64.encodeToString(compressed, Base64.NO_WRAP);
            return encoded;
        } catch (Exception e) {
            String error = "|ERROR=" + e.getMessage();
            EDebug.log(e, "compress");
            return error;
        }
    }

    public static int getResponseHeadersSize(HttpURLConnection conn) {
        int headersLength = 0;
        try {
            for (Map.Entry<String, List<String>> entries : conn.getHeaderFields().entrySet()) {
                // HttpURLConnection reports the status line under a null key; skipping it means
                // only real headers are counted.
                if (entries.getKey() == null) {
                    continue;
                }
                for (String entry : entries.getValue()) {
                    headersLength += entries.getKey().length() + 2 + entry.length() + 2;
                }
            }
            headersLength += 2;
        } catch (Exception e) {
            EDebug.log(e, "GetResponseHeadersSize");
            headersLength = -1;
        }
        return headersLength;
    }

    public static String decompressString(final String str) {
        try {
            if (str == null || str.isEmpty()) {
                return "";
            }

            String outStr = "";
            ByteArrayInputStream in = null;


            in = new ByteArrayInputStream(Base64.decode(str, 0));

            GZIPInputStream gzip = new GZIPInputStream(in, 32);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte bytes[] = new byte[32];// size = 32
            int n;
            while ((n = gzip.read(bytes)) != -1) {
                out.write(bytes, 0, n);
            }
            gzip.close();
            in.close();
            // decode all bytes at once so multi-byte characters split across chunks stay intact
            outStr = new String(out.toByteArray(), "UTF-8");
            return outStr;
        } catch (Exception e) {
            String error = "|ERROR=" + e.getMessage();
            EDebug.log(e, "decompress");
            return error;
        }
    }
}
