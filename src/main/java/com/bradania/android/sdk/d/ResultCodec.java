package com.bradania.android.sdk.d;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * The transport encoding of a Wi-Fi care result (the ResultJSON field of InsertWifiScanResults):
 * gzip, then Base64, as the SDK sends its other result JSON.
 */
public final class ResultCodec {

    private ResultCodec() {
    }

    public static String encode(String json) {
        if (json == null || json.isEmpty()) return "";
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                gzip.write(json.getBytes(StandardCharsets.UTF_8));
            }
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            return "";
        }
    }
}
