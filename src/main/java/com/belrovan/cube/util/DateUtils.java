/*
 * Formats dates with Joda-Time pattern strings. The millis overload interprets the instant in the
 * default time zone.
 */
package com.belrovan.cube.util;

import org.joda.time.DateTime;
import org.joda.time.ReadableInstant;
import org.joda.time.ReadablePartial;
import org.joda.time.format.DateTimeFormat;

public final class DateUtils {
  private DateUtils() {throw new AssertionError();}

  public static String getDateString(long millis, String pattern) {
    return DateTimeFormat.forPattern(pattern).print(new DateTime(millis));
  }

  public static String getDateString(ReadablePartial partial, String pattern) {
    return DateTimeFormat.forPattern(pattern).print(partial);
  }

  public static String getDateString(ReadableInstant instant, String pattern) {
    return DateTimeFormat.forPattern(pattern).print(instant);
  }
}
