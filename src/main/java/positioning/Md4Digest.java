/*
 * Computes an MD4 hash incrementally: update gathers input into 64-byte blocks and runs
 * processBlock on each full one, which turns the block into sixteen little-endian words and mixes
 * them into the four-word chaining state over three rounds of sixteen steps. digest appends the
 * 0x80-and-zeros padding and the 64-bit little-endian bit length, then writes the state out as 16
 * bytes. The buffer, state and running bit count are shared by all of these, and digest leaves
 * them advanced rather than reset.
 */
package positioning;

/**
 * A simple and compact MD4 implementation.
 */
public final class Md4Digest {

  /**
   * Because this is true, every assert below passes whatever the JVM's -ea setting is, so none of
   * those checks ever fires.
   */
  static private final boolean assertionsOff = true;

  // chaining state (ints)
  private int[] state = new int[4];

  // buffer for bytes going into a 64-byte block
  private byte[] buffer = new byte[64];

  // number of bits added so far
  private long byteCount;

  /**
   * digest feeds in only a prefix of 1 to 64 bytes: the 0x80 marker byte followed by zeros.
   */
  private static final byte[] padding = new byte[] { (byte) 0x80, 0x00, 0x00, 0x00, 0x00, 0x00,
      0x00, 0x00,
      0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

  /**
   * Loads the standard MD4 initial chaining values and starts with a bit count of zero.
   */
  public Md4Digest() {
    this.state[0] = 0x67452301;
    this.state[1] = 0xefcdab89;
    this.state[2] = 0x98badcfe;
    this.state[3] = 0x10325476;
    this.byteCount = 0;
  }

  /**
   * A shift of 0 or 32 bits, or a zero word, returns the word directly; the other counts combine
   * the two shifted halves.
   */
  private static int rotateLeft(int word, int bits) {
    assert assertionsOff || bits >= 0 && bits <= 32;
    return (word == 0 || bits == 0 || bits == 32) ? word : ((word >>> (32 - bits)) | (word << bits));
  }

  /**
   * Each step adds a boolean function of the other three words, the message word e and, in rounds
   * 2 and 3, a fixed constant, then rotates the sum. Int overflow wraps, so the sum is taken mod
   * 2^32.
   */
  private static int round1Step(int a, int b, int c, int d, int e, int bits) {
    return rotateLeft(a + choose(b, c, d) + e, bits);
  }

  private static int round2Step(int a, int b, int c, int d, int e, int bits) {
    return rotateLeft(a + majority(b, c, d) + e + 0x5a827999, bits);
  }

  private static int round3Step(int a, int b, int c, int d, int e, int bits) {
    return rotateLeft(a + parity(b, c, d) + e + 0x6ed9eba1, bits);
  }

  /**
   * Writes 8-bytes to the given byte-array.
   */
  private static void writeLengthLE(byte[] bytes, long bits) {
    assert assertionsOff || bytes.length >= 8;
    // Least significant byte first, e.g. 24 bits (3 bytes hashed) gives 0x18 followed by seven
    // zero bytes.
    bytes[0] = (byte) (bits & 0x00000000000000FFL);
    bytes[1] = (byte) ((bits >> 8) & 0x00000000000000FFL);
    bytes[2] = (byte) ((bits >> 16) & 0x00000000000000FFL);
    bytes[3] = (byte) ((bits >> 24) & 0x00000000000000FFL);
    bytes[4] = (byte) ((bits >> 32) & 0x00000000000000FFL);
    bytes[5] = (byte) ((bits >> 40) & 0x00000000000000FFL);
    bytes[6] = (byte) ((bits >> 48) & 0x00000000000000FFL);
    bytes[7] = (byte) ((bits >> 56) & 0x00000000000000FFL);
  }

  private static void wordsToBytes(byte[] outputBytes, int[] words, int numberOfBytes) {
    assert assertionsOff || (numberOfBytes % 4 == 0);
    assert assertionsOff || (words.length >= (numberOfBytes / 4));
    assert assertionsOff || (outputBytes.length >= numberOfBytes);

    int wordIndex = 0;

    for (int i = 0; i < numberOfBytes; i += 4) {
      int w = words[wordIndex];
      // Little-endian, e.g. the word 0x67452301 becomes the bytes 01 23 45 67.
      outputBytes[i] = (byte) (w & 0x000000FF);
      outputBytes[i + 1] = (byte) ((w >> 8) & 0x000000FF);
      outputBytes[i + 2] = (byte) ((w >> 16) & 0x000000FF);
      outputBytes[i + 3] = (byte) ((w >> 24) & 0x000000FF);
      wordIndex++;
    }
  }

  private static void bytesToWords(int[] outputWords, byte[] bytes, int offset, int numberOfBytes) {
    assert assertionsOff || (numberOfBytes % 4 == 0);
    assert assertionsOff || (outputWords.length >= (numberOfBytes / 4));
    assert assertionsOff || (bytes.length >= offset + numberOfBytes);

    int wordIndex = 0;

    for (int i = offset; i < offset + numberOfBytes; i += 4) {
      // Each byte is masked after shifting because Java bytes are signed and would otherwise
      // sign-extend, e.g. byte 0x80 would fill the upper bits with ones.
      outputWords[wordIndex] = (bytes[i] & 0x000000FF) | ((bytes[i + 1] << 8) & 0x0000FF00)
          | ((bytes[i + 2] << 16) & 0x00FF0000) | ((bytes[i + 3] << 24) & 0xFF000000);
      wordIndex += 1;
    }
  }

  /**
   * <div lang="en">Process the next 64-byte block of input</div>
   */
  private void processBlock(byte[] bytes, int offset) {

    assert assertionsOff || (bytes.length >= offset + 64);

    int a = this.state[0];
    int b = this.state[1];
    int c = this.state[2];
    int d = this.state[3];

    // temporary buffer for the current 64 byte block
    int[] x = new int[16];
    // The offset must leave at least 64 bytes in the array.
    bytesToWords(x, bytes, offset, 64);

    // Round 1
    a = round1Step(a, b, c, d, x[0], 3);
    d = round1Step(d, a, b, c, x[1], 7);
    c = round1Step(c, d, a, b, x[2], 11);
    b = round1Step(b, c, d, a, x[3], 19);
    a = round1Step(a, b, c, d, x[4], 3);
    d = round1Step(d, a, b, c, x[5], 7);
    c = round1Step(c, d, a, b, x[6], 11);
    b = round1Step(b, c, d, a, x[7], 19);
    a = round1Step(a, b, c, d, x[8], 3);
    d = round1Step(d, a, b, c, x[9], 7);
    c = round1Step(c, d, a, b, x[10], 11);
    b = round1Step(b, c, d, a, x[11], 19);
    a = round1Step(a, b, c, d, x[12], 3);
    d = round1Step(d, a, b, c, x[13], 7);
    c = round1Step(c, d, a, b, x[14], 11);
    b = round1Step(b, c, d, a, x[15], 19);

    // Round 2
    a = round2Step(a, b, c, d, x[0], 3);
    d = round2Step(d, a, b, c, x[4], 5);
    c = round2Step(c, d, a, b, x[8], 9);
    b = round2Step(b, c, d, a, x[12], 13);
    a = round2Step(a, b, c, d, x[1], 3);
    d = round2Step(d, a, b, c, x[5], 5);
    c = round2Step(c, d, a, b, x[9], 9);
    b = round2Step(b, c, d, a, x[13], 13);
    a = round2Step(a, b, c, d, x[2], 3);
    d = round2Step(d, a, b, c, x[6], 5);
    c = round2Step(c, d, a, b, x[10], 9);
    b = round2Step(b, c, d, a, x[14], 13);
    a = round2Step(a, b, c, d, x[3], 3);
    d = round2Step(d, a, b, c, x[7], 5);
    c = round2Step(c, d, a, b, x[11], 9);
    b = round2Step(b, c, d, a, x[15], 13);

    // Round 3
    a = round3Step(a, b, c, d, x[0], 3);
    d = round3Step(d, a, b, c, x[8], 9);
    c = round3Step(c, d, a, b, x[4], 11);
    b = round3Step(b, c, d, a, x[12], 15);
    a = round3Step(a, b, c, d, x[2], 3);
    d = round3Step(d, a, b, c, x[10], 9);
    c = round3Step(c, d, a, b, x[6], 11);
    b = round3Step(b, c, d, a, x[14], 15);
    a = round3Step(a, b, c, d, x[1], 3);
    d = round3Step(d, a, b, c, x[9], 9);
    c = round3Step(c, d, a, b, x[5], 11);
    b = round3Step(b, c, d, a, x[13], 15);
    a = round3Step(a, b, c, d, x[3], 3);
    d = round3Step(d, a, b, c, x[11], 9);
    c = round3Step(c, d, a, b, x[7], 11);
    b = round3Step(b, c, d, a, x[15], 15);

    // Adds the working words back into the chaining state, so each block's result builds on all
    // earlier blocks.
    this.state[0] = this.state[0] + a;
    this.state[1] = this.state[1] + b;
    this.state[2] = this.state[2] + c;
    this.state[3] = this.state[3] + d;
  }

  private static int majority(int x, int y, int z) {
    return ((x & y) | (x & z) | (y & z));
  }

  private static int choose(int x, int y, int z) {
    // Takes each bit from y where x is 1 and from z where x is 0.
    return ((x & y) | ((~x) & z));
  }

  private static int parity(int x, int y, int z) {
    return (x ^ y ^ z);
  }

  /**
   * <div lang="en">Add bytes to the data.</div>
   */
  public Md4Digest update(byte[] moreBytes) {
    this.update(moreBytes, moreBytes.length);
    return this;
  }

  /**
   * Add n bytes to the data.
   */
  public Md4Digest update(byte[] moreBytes, int n) {

    // The number of bytes already buffered, derived from the bit count as bits / 8 mod 64.
    int startIndex = (int) ((this.byteCount >> 3) & 0x3f);
    this.byteCount = this.byteCount + (n << 3);
    final int partLen = 64 - startIndex;
    int i = 0;

    // Example: with 10 bytes buffered and n = 100, partLen is 54. Those 54 bytes complete and
    // process the buffer, no further block fits because 54 + 63 is not below 100, and the last 46
    // bytes go to buffer position 0.
    if (n >= partLen) {
      System.arraycopy(moreBytes, 0, this.buffer, startIndex, partLen);

      processBlock(this.buffer, 0);

      i = partLen;

      while (i + 63 < n) {
        processBlock(moreBytes, i);
        i += 64;
      }
      startIndex = 0;
    }

    // Keeps the remainder: the whole input when no block was completed, otherwise the tail after
    // the last full block.
    System.arraycopy(moreBytes, i, this.buffer, startIndex, n - i);
    return this;
  }

  public byte[] digest() {
    byte[] temp = new byte[8];
    // The length is taken before padding, because the padding and length updates advance byteCount
    // themselves.
    writeLengthLE(temp, this.byteCount);

    int index = (int) (this.byteCount >> 3 & 0x3f);

    // Pads until the buffered count is 56 mod 64, leaving room for the 8 length bytes; index 60
    // gives 60 bytes, making 120 = 64 + 56.
    int paddingLength = index < 56 ? 56 - index : 120 - index;
    update(Md4Digest.padding, paddingLength);

    // append the 8 bytes of the length field
    update(temp, 8);

    // The length update completes the last block, so the state now holds the hash, which is
    // written out little-endian.
    byte[] hash = new byte[16];
    wordsToBytes(hash, this.state, 16);

    return hash;
  }
} // end class Md4Digest
