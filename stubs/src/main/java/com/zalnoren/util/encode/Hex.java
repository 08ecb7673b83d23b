// Stand-in for the platform's utility library com.zalnoren.util (only the members the UPnP driver calls).
package com.zalnoren.util.encode;

/**
 * Hex (bin.hex) encoding.
 */
public final class Hex {

  private static final char[] DIGITS = "0123456789abcdef".toCharArray();

  private Hex() {
  }

  /**
   * @param data the bytes
   * @return two lower-case hex digits per byte
   */
  public static String encode(byte[] data) {
    char[] out = new char[data.length * 2];
    for (int i = 0; i < data.length; i++) {
      out[2 * i] = DIGITS[(data[i] >> 4) & 0x0f];
      out[2 * i + 1] = DIGITS[data[i] & 0x0f];
    }
    return new String(out);
  }

  /**
   * @param hex hex digits (either case), surrounding white space ignored
   * @return the bytes
   * @throws IllegalArgumentException on an odd length or a non-hex character
   */
  public static byte[] decode(String hex) {
    String s = hex.trim();
    if ((s.length() & 1) != 0) {
      throw new IllegalArgumentException("Odd number of hex digits");
    }
    byte[] out = new byte[s.length() / 2];
    for (int i = 0; i < out.length; i++) {
      int hi = Character.digit(s.charAt(2 * i), 16);
      int lo = Character.digit(s.charAt(2 * i + 1), 16);
      if (hi < 0 || lo < 0) {
        throw new IllegalArgumentException("Not a hex digit at " + (2 * i));
      }
      out[i] = (byte) ((hi << 4) | lo);
    }
    return out;
  }
}
