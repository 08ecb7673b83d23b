// Stand-in for the platform's utility library com.zalnoren.util (only the members the UPnP driver calls).
package com.zalnoren.util.text;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Formats HTTP dates.
 */
public final class DateFormat {

  /** RFC 1123 with a two-digit day, as HTTP requires; DateTimeFormatter is thread-safe. */
  private static final DateTimeFormatter RFC1123 =
      DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

  private DateFormat() {
  }

  /**
   * @param millis milliseconds since the epoch
   * @return the date in RFC 1123 form in GMT, e.g. "Sat, 01 Aug 2026 00:00:00 GMT"
   */
  public static String format(long millis) {
    return RFC1123.format(Instant.ofEpochMilli(millis));
  }
}
