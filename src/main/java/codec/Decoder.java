/*
 * Abstract byte decoder whose factory always returns a new Base64Decoder.
 */
package codec;

public abstract class Decoder {

    public static Decoder create() {
        return new Base64Decoder() ;
    }

    public abstract byte[] decode(byte[] data) ;

}
