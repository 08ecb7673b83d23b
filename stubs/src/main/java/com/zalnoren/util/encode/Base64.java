// Stand-in for the platform's utility library com.zalnoren.util (only the members the UPnP driver calls).
package com.zalnoren.util.encode;

/**
 * Base64 (bin.base64) encoding, done by java.util.Base64.
 */
public final class Base64 {

  private Base64() {
  }

  /**
   * @param data the bytes
   * @return the Base64 text, without line breaks
   */
  public static String encode(byte[] data) {
    return java.util.Base64.getEncoder().encodeToString(data);
  }

  /**
   * @param data Base64 text as bytes; characters outside the Base64 alphabet (line breaks, white space) are skipped
   * @return the decoded bytes
   * @throws IllegalArgumentException if the input is not valid Base64
   */
  public static byte[] decode(byte[] data) {
    return java.util.Base64.getMimeDecoder().decode(data);
  }
}
