package positioning;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

/** The positioning files' checksum: MD4, fed in pieces as the readers feed it. */
public class Md4DigestTest {

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    @Test
    public void digestsMatchMd4Vectors() {
        assertEquals("31d6cfe0d16ae931b73c59d7e0c089c0", hex(new Md4Digest().digest()));
        assertEquals("d79e1c308aa5bbcdeea8ed63df412da9",
                hex(new Md4Digest().update("abcdefghijklmnopqrstuvwxyz".getBytes(StandardCharsets.US_ASCII)).digest()));
        byte[] digits = "12345678901234567890123456789012345678901234567890123456789012345678901234567890"
                .getBytes(StandardCharsets.US_ASCII);
        byte[] head = new byte[33], tail = new byte[digits.length - 33];
        System.arraycopy(digits, 0, head, 0, head.length);
        System.arraycopy(digits, 33, tail, 0, tail.length);
        assertEquals("e33b4ddc9c38f2199c3e7b164fcc0536", hex(new Md4Digest().update(head).update(tail).digest()));
        // a long update hashes each of its blocks, as the same bytes fed one at a time do
        byte[] block = new byte[200];
        Md4Digest pieces = new Md4Digest();
        for (int i = 0; i < block.length; i++) {
            block[i] = (byte) i;
            pieces.update(new byte[] {block[i]});
        }
        assertEquals(hex(pieces.digest()), hex(new Md4Digest().update(block).digest()));
    }
}
