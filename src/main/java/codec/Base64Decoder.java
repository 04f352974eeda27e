/*
 * Decodes URL-safe Base64, without padding or line breaks, into raw bytes.
 */
package codec;

import android.util.Base64;

public class Base64Decoder extends Decoder {

    @Override
    public byte[] decode(byte[] data) {
        return Base64.decode(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) ;
    }

}
